package net.minecraft;

/** Stand-in for Minecraft's text colour. */
public final class class_5251 {
    private final int rgb;

    class_5251(int rgb) {
        this.rgb = rgb;
    }

    public int method_27716() {
        return rgb;
    }
}
