package net.minecraft;

/** Stand-in for Minecraft's command registry access. */
public interface class_7157 {
}
