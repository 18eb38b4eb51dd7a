package net.minecraft;

/** Stand-in for Minecraft's hand. */
public enum class_1268 {
    /** The main hand. */
    field_5808
}
