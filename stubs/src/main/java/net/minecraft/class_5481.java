package net.minecraft;

/** Stand-in for Minecraft's ordered text: code points with their styles, visited in order. */
@FunctionalInterface
public interface class_5481 {
    /** Visits each code point until the visitor returns false; true when all were visited. */
    boolean accept(class_5224 visitor);
}
