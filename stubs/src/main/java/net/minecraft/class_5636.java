package net.minecraft;

/** Stand-in for what the camera is in; the stand-in camera is always in open air. */
public enum class_5636 {
    NONE
}
