package net.minecraft;

/** Stand-in for Minecraft's window: a fixed 320x240 scaled GUI, with no real handle. */
public class class_1041 {
    public int method_4486() {
        return 320;
    }

    public int method_4502() {
        return 240;
    }

    public long method_4490() {
        return 1L;
    }
}
