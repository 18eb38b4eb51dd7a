package net.minecraft;

/** Stand-in for Minecraft's ordered text: one laid-out line. */
public interface class_5481 {
    /** Stand-in: the line as the player reads it. */
    String standInString();
}
