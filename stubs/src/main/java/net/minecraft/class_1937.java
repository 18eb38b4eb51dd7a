package net.minecraft;

/** Stand-in for Minecraft's world: a view of its blocks that the client world fills in. */
public abstract class class_1937 implements class_1922 {
}
