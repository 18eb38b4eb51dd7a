package net.minecraft;

/** Stand-in for Minecraft's key press on a screen: the GLFW key code. */
public record class_11908(int comp_4795) {
}
