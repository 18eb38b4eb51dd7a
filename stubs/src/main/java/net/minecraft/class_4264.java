package net.minecraft;

import standin.game.Out;

/** Stand-in for Minecraft's pressable widget: a button drawn with its message, pressed by a click. */
public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306();

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        Out.line("draw", "button \"" + method_25369().getString() + "\" " + standInBounds());
    }

    @Override
    protected void standInClicked() {
        method_25306();
    }
}
