package net.minecraft;

/** Stand-in for Minecraft's render layers. */
public final class class_12249 {
    private static final class_1921 TRANSLUCENT_QUADS = new class_1921("translucent_quads");

    private class_12249() {
    }

    /** The layer for see-through coloured quads. */
    public static class_1921 method_76023() {
        return TRANSLUCENT_QUADS;
    }
}
