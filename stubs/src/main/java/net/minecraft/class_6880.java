package net.minecraft;

/** Stand-in for Minecraft's registry entry: holds one value. */
public record class_6880<T>(T comp_349) {
}
