package net.minecraft;

/**
 * Stand-in for Minecraft's fog data of one frame: where the environmental fog starts and where it
 * is full, in blocks from the camera. No mod code named these fields before the edge-barrier fog
 * wrote them, so their names are the ones that code uses.
 */
public class class_7285 {
    public float field_60588;
    public float field_60589;
}
