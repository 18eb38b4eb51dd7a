package net.minecraft;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import standin.game.Out;

/**
 * Stand-in for Minecraft's draw context: each draw is printed as a {@code draw:} line, with its
 * corners on screen after the current transform.
 */
public class class_332 {
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Out.line("draw", "fill " + corners(x1, y1, x2, y2) + String.format(" #%08X", color));
    }

    public void method_25290(class_10799 pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        class_1044 registered = class_310.method_1551().method_1531().standInGet(texture);
        String size = registered == null ? "missing" : registered.standInSize()[0] + "x" + registered.standInSize()[1];
        Out.line("draw", "texture " + texture + " (" + size + ") " + corners(x, y, x + width, y + height));
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        standInText(text.getString(), centerX - renderer.method_27525(text) / 2, y);
    }

    /** Stand-in: a line of text. */
    public void standInText(String text, int x, int y) {
        Out.line("draw", "text \"" + text + "\" at " + point(x, y));
    }

    /** Stand-in: a tooltip at the mouse. */
    public void standInTooltip(class_2561 text, int x, int y) {
        Out.line("draw", "tooltip \"" + text.getString().replace("\n", "\\n") + "\" at " + point(x, y));
    }

    private String corners(int x1, int y1, int x2, int y2) {
        return point(x1, y1) + " to " + point(x2, y2);
    }

    private String point(int x, int y) {
        Vector2f point = matrices.transformPosition(new Vector2f(x, y));
        return Math.round(point.x) + "," + Math.round(point.y);
    }
}
