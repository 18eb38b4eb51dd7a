package net.minecraft;

/** Stand-in for Minecraft's clickable widget: bounds, message, visible and active flags; a left click on it clicks it. */
public abstract class class_339 implements class_364, class_4068, class_6379 {
    private int x;
    private int y;
    private int width;
    private int height;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public void method_25358(int width) {
        this.width = width;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** Draws the widget when visible. */
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** A left click inside a visible, active widget clicks it. */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22763 || !field_22764 || click.method_74245() != 0) return false;
        if (click.comp_4798() < x || click.comp_4799() < y || click.comp_4798() >= x + width || click.comp_4799() >= y + height) return false;
        standInClicked();
        return true;
    }

    /** Stand-in: what a click on it does. */
    protected void standInClicked() {
    }
}
