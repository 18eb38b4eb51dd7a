package net.minecraft;

/** Stand-in for Minecraft's player entity renderer. */
public class class_1007 extends class_897 {
}
