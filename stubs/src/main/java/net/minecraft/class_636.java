package net.minecraft;

/** Stand-in for Minecraft's interaction manager: present while in a world. */
public class class_636 {
}
