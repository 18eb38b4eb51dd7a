package net.minecraft;

/** Stand-in for Minecraft's scoreboard objective. */
public class class_266 {
}
