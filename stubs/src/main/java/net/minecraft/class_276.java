package net.minecraft;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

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
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xFF78A7FF);
        return new class_1011(image);
    }
}
