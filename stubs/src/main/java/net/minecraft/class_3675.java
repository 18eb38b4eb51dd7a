package net.minecraft;

/** Stand-in for Minecraft's input utilities. */
public final class class_3675 {
    private class_3675() {
    }

    /** Stand-in for the kind of input a key binding listens to. */
    public enum class_307 {
        /** A keyboard key, by its GLFW key code. */
        field_1668
    }
}
