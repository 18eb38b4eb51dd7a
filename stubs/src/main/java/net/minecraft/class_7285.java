package net.minecraft;

/**
 * Stand-in for Minecraft's fog data of one frame: where the environmental fog starts and where it
 * is full, in blocks from the camera.
 */
public class class_7285 {
    public float field_60582;
    public float field_60584;
}
