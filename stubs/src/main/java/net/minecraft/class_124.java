package net.minecraft;

/** Stand-in for Minecraft's text formatting codes used by the mods. */
public enum class_124 {
    field_1054,
    field_1060,
    field_1061,
    field_1067,
    field_1068,
    field_1075,
    field_1077,
    field_1080
}
