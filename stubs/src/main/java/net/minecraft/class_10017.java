package net.minecraft;

/** Stand-in for Minecraft's entity render state. */
public class class_10017 {
}
