package net.minecraft;

/** Stand-in for Minecraft's view of the blocks of a world. */
public interface class_1922 {
    class_2680 method_8320(class_2338 pos);
}
