package net.minecraft;

/** Stand-in for Minecraft's living entity render state. */
public class class_10034 extends class_10017 {
}
