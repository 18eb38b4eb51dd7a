package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's options: the chat's scale and width, and the chat key. */
public class class_315 {
    private final class_7172<Double> chatScale = new class_7172<>(1.0);
    private final class_7172<Double> chatWidth = new class_7172<>(1.0);
    public final class_304 field_1890 = new class_304("key.chat", class_3675.class_307.field_1668, GLFW.GLFW_KEY_T,
            class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "multiplayer")));

    public class_7172<Double> method_42554() {
        return chatScale;
    }

    public class_7172<Double> method_42556() {
        return chatWidth;
    }
}
