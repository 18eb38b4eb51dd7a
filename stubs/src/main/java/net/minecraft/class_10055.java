package net.minecraft;

/** Stand-in for Minecraft's player render state. */
public class class_10055 extends class_10034 {
    /** The id of the player entity drawn. */
    public int field_53528;
}
