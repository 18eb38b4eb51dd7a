package net.minecraft;

import java.awt.image.BufferedImage;

/** Stand-in for Minecraft's framebuffer: the rendered frame, one sky colour. */
public class class_276 {
    private final int width;
    private final int height;

    public class_276(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Stand-in: a copy of the frame's pixels. */
    public class_1011 standInCapture() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(0x78A7FF));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return new class_1011(image);
    }
}
