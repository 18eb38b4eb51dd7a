package net.minecraft;

/** Stand-in for Minecraft's vertex consumer: takes vertices, each with a colour. */
public interface class_4588 {
    class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z);

    class_4588 method_22915(float red, float green, float blue, float alpha);
}
