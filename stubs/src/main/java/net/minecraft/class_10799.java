package net.minecraft;

/** Stand-in for Minecraft's render pipelines: one constant per pipeline the mods name. */
public final class class_10799 {
    /** The pipeline for GUI textures. */
    public static final class_10799 field_56883 = new class_10799();

    private class_10799() {
    }
}
