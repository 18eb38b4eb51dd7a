package net.minecraft;

/** Stand-in for Minecraft's block position. */
public record class_2338(int standInX, int standInY, int standInZ) {
}
