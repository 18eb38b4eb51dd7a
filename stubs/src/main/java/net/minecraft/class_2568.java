package net.minecraft;

/** Stand-in for Minecraft's hover event in chat. */
public interface class_2568 {
    /** Shows a text while hovered. */
    record class_10613(class_2561 text) implements class_2568 {
    }
}
