package net.minecraft;

/** Stand-in for Minecraft's client-side player with a skin. */
public class class_742 extends class_1657 {
}
