package net.minecraft;

/** Stand-in for the player this client plays. */
public class class_746 extends class_742 {
}
