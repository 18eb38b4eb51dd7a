package net.minecraft;

/** Stand-in for Minecraft's texture. */
public abstract class class_1044 {
    /** Stand-in: the texture's size, width then height. */
    public abstract int[] standInSize();
}
