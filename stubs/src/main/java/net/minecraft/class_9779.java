package net.minecraft;

/** Stand-in for Minecraft's render tick counter: how far into the next tick a frame is. */
@FunctionalInterface
public interface class_9779 {
    /** Stand-in: the partial tick of this frame. */
    float standInTickDelta();
}
