package net.minecraft;

/** Stand-in for a key press: GLFW key code, scan code and the modifier keys held. */
public record class_11908(int comp_4795, int standInScanCode, int standInModifiers) {
}
