package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for Minecraft's texture made from a native image. */
public class class_1043 extends class_1044 {
    private final int[] size;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.size = new int[] {image.method_4307(), image.method_4323()};
    }

    @Override
    public int[] standInSize() {
        return size;
    }
}
