package net.minecraft;

/** Stand-in for Minecraft's window: a 1920x1080 frame at GUI scale 3. */
public class class_1041 {
    private final int framebufferWidth = 1920;
    private final int framebufferHeight = 1080;
    private final int scale = 3;

    public int method_4486() {
        return framebufferWidth / scale;
    }

    public int method_4502() {
        return framebufferHeight / scale;
    }

    /** Stand-in: the frame the game renders into. */
    public class_276 standInFramebuffer() {
        return new class_276(framebufferWidth, framebufferHeight);
    }
}
