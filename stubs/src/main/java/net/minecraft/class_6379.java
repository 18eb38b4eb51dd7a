package net.minecraft;

/** Stand-in for Minecraft's selectable: a screen element that can be narrated and focused. */
public interface class_6379 {
}
