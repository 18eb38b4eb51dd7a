package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's native image: pixels read from or written to PNG; closing frees them. */
public class class_1011 implements AutoCloseable {
    private BufferedImage image;

    class_1011(BufferedImage image) {
        this.image = image;
    }

    /** Reads a PNG; fails on anything else. */
    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Bad PNG file");
        return new class_1011(image);
    }

    public int method_4307() {
        return pixels().getWidth();
    }

    public int method_4323() {
        return pixels().getHeight();
    }

    public void method_4314(Path path) throws IOException {
        ImageIO.write(pixels(), "png", path.toFile());
    }

    @Override
    public void close() {
        image = null;
    }

    private BufferedImage pixels() {
        if (image == null) throw new IllegalStateException("Image is not allocated");
        return image;
    }
}
