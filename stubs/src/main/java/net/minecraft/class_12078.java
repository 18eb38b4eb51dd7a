package net.minecraft;

/** Stand-in for Minecraft's world border render state: the box, tint and alpha to draw. */
public class class_12078 {
    public double field_63105;
    public double field_63106;
    public double field_63107;
    public double field_63108;
    public int field_63109;
    public double field_63110;
}
