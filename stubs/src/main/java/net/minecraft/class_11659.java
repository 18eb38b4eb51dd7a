package net.minecraft;

/** Stand-in for Minecraft's queue of render commands. */
public class class_11659 {
}
