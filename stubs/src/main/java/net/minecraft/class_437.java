package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for Minecraft's screen: title, size, its widgets (made when it opens), and the input
 * and render calls the stand-in client makes on the open screen.
 */
public class class_437 implements class_4069 {
    private final class_2561 title;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 method_25440() {
        return title;
    }

    /** Stand-in: the screen opens at this size and makes its widgets. */
    public final void standInInit(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    /** Draws the widgets. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof class_339 widget) widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25393() {
    }

    public boolean method_25421() {
        return true;
    }

    /** Closes this screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Called when another screen replaces this one. */
    public void method_25432() {
    }

    /** Escape closes the screen; other keys go to the widgets. */
    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        for (class_364 child : children) {
            if (child.method_25404(input)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        for (class_364 child : children) {
            if (child.method_25400(input)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : children) {
            if (child.method_25402(click, doubled)) return true;
        }
        return false;
    }
}
