package net.minecraft;

/** Stand-in for a typed character: its code point and the modifier keys held. */
public record class_11905(int comp_4793, int standInModifiers) {
}
