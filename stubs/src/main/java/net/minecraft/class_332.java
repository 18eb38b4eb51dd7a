package net.minecraft;

import java.util.Locale;

import standin.game.Out;

/**
 * Stand-in for Minecraft's draw context. Every visible draw call prints one {@code draw:} line:
 * {@code fill X1,Y1 X2,Y2 #AARRGGBB}, {@code text "TEXT" at X,Y #AARRGGBB},
 * {@code texture ID at X,Y WxH #AARRGGBB}, {@code item NAME at X,Y}. A draw with alpha 0 shows
 * nothing and prints nothing.
 */
public class class_332 {
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (hidden(color)) return;
        Out.line("draw", "fill " + Math.min(x1, x2) + "," + Math.min(y1, y2) + " " + Math.max(x1, x2) + "," + Math.max(y1, y2) + " " + color(color));
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        if (hidden(color) || text == null || text.isEmpty()) return;
        Out.line("draw", "text \"" + text + "\" at " + x + "," + y + " " + color(color));
    }

    public void method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        if (text != null) method_51433(renderer, text.getString(), x, y, color, shadow);
    }

    public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        if (text != null) method_51433(renderer, text.standInString(), x, y, color, shadow);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        method_51433(renderer, text, x, y, color, true);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_51439(renderer, text, x, y, color, true);
    }

    /** Text centred on x. */
    public void method_27534(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_51439(renderer, text, x - renderer.method_27525(text) / 2, y, color, true);
    }

    public void method_52707(class_10799 pipeline, class_2960 texture, int x, int y, int width, int height, int color) {
        if (hidden(color)) return;
        Out.line("draw", "texture " + texture + " at " + x + "," + y + " " + width + "x" + height + " " + color(color));
    }

    public void method_25290(class_10799 pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        method_52707(pipeline, texture, x, y, width, height, 0xFFFFFFFF);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (stack == null || stack.method_7960()) return;
        Out.line("draw", "item " + stack.method_7964().getString() + " at " + x + "," + y);
    }

    /** Clips later draws to a rectangle; the stand-in prints draws unclipped. */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    private static boolean hidden(int color) {
        return (color >>> 24) == 0;
    }

    private static String color(int color) {
        return String.format(Locale.ROOT, "#%08X", color);
    }
}
