package net.minecraft;

/** Stand-in for Minecraft's drawable: something a screen draws. */
public interface class_4068 {
}
