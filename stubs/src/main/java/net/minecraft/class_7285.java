package net.minecraft;

/** Stand-in for Minecraft's fog data of one frame. */
public class class_7285 {
}
