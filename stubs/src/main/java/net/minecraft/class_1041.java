package net.minecraft;

/**
 * Stand-in for Minecraft's window: 1920x1080 pixels with no real handle. The GUI is scaled by the
 * GUI scale option (0 picks the largest that fits, 4): at scale 3 it is 640x360.
 */
public class class_1041 {
    private final class_315 options;

    public class_1041(class_315 options) {
        this.options = options;
    }

    private int scale() {
        int scale = options.method_42474().method_41753();
        return scale <= 0 ? 4 : scale;
    }

    public int method_4486() {
        return 1920 / scale();
    }

    public int method_4502() {
        return 1080 / scale();
    }

    public long method_4490() {
        return 1L;
    }

    /** Stand-in: the frame the game renders into. */
    public class_276 standInFramebuffer() {
        return new class_276(1920, 1080);
    }
}
