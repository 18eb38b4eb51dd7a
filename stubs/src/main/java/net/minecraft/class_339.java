package net.minecraft;

/** Stand-in for Minecraft's clickable widget: bounds and a message; a left click inside it clicks it. */
public abstract class class_339 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    public boolean method_25402(class_11909 click, boolean doubled) {
        if (click.method_74245() != 0 || !standInContains(click.comp_4798(), click.comp_4799())) return false;
        standInClicked();
        return true;
    }

    /** Stand-in: what a left click on it does. */
    protected abstract void standInClicked();

    /** Stand-in: the widget's corners, as drawn. */
    protected String standInBounds() {
        return x + "," + y + " to " + (x + width) + "," + (y + height);
    }

    private boolean standInContains(double pointX, double pointY) {
        return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
    }
}
