package net.minecraft;

/** Stand-in for Minecraft's player model type. */
public enum class_7920 {
    /** The wide-armed model. */
    field_41123
}
