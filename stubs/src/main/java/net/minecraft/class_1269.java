package net.minecraft;

/** Stand-in for Minecraft's action result. */
public enum class_1269 {
    /** Not handled: the game goes on with the interaction. */
    field_5811
}
