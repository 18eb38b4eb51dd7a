package net.minecraft;

/** Stand-in for Minecraft's scoreboard. */
public class class_269 {
}
