package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's screen that shows a dialog the server sent: its title and its buttons,
 * stacked in the middle of the window as the game lays them out (150×20, 24 apart, from y 40).
 */
public class class_11473 extends class_437 {
    private final List<class_339> widgets = new ArrayList<>();

    public class_11473(class_2561 title) {
        super(title);
    }

    /** Stand-in: a button of the dialog, under the ones before it. */
    public void standInAddButton(class_2561 label) {
        int x = (class_310.method_1551().method_22683().method_4486() - 150) / 2;
        widgets.add(new class_4264(x, 40 + widgets.size() * 24, 150, 20, label) {
        });
    }

    @Override
    public List<? extends class_364> method_25396() {
        return widgets;
    }

    /** Draws the title and the buttons. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, method_25440(), field_22789 / 2, 20, 0xFFFFFFFF);
        for (class_339 widget : widgets) {
            widget.method_25394(context, mouseX, mouseY, delta);
        }
    }
}
