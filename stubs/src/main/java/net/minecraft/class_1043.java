/*
 * Nothing is uploaded to the GPU, unlike Minecraft's.
 */
package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for Minecraft's texture backed by a native image. */
public class class_1043 {
    private final Supplier<String> name;
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }

    public String standInSize() {
        return image.method_4307() + "x" + image.method_4323();
    }

    @Override
    public String toString() {
        return name.get();
    }
}
