/*
 * Draws a fixed-size panel near the right edge with six sliders and three buttons, and writes
 * slider changes straight into SpaosiCardHandScreen's static settings. Each frame, method_25394
 * reads the current values back from SpaosiCardHandScreen to place each knob, so the panel keeps
 * no copies of them. Its own state is only the parent to hand back and the index of the slider
 * being dragged. A click on a slider starts a drag that method_25394 continues by polling the left
 * mouse button until it is released. Drawing and hit testing share panelX, panelY, buttonX and
 * buttonY, so they stay aligned when the window size changes.
 */
package online.albevan.spaosi.dls;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class SpaosiCardSettingsScreen extends class_437 {
    /**
     * Passed to the client by method_25419. It is null when the no-argument constructor was used.
     */
    private final class_437 parent;
    /**
     * Index 0 to 5 of the slider being dragged, or -1 when none is. It is set in method_25402 and
     * reset in method_25394 once the left button reads as released.
     */
    private int dragging = -1;

    public SpaosiCardSettingsScreen() {
        this(null);
    }

    public SpaosiCardSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Карты"));
        this.parent = parent;
    }

    /**
     * Uses the client's field_1755 as parent, so closing hands that value back. Does nothing when
     * method_1551 returns null.
     */
    public static void open() {
        class_310 client = class_310.method_1551();
        if (client != null) client.method_1507(new SpaosiCardSettingsScreen(client.field_1755));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        // Escape and E both go to method_25419 and consume the key. Any other key falls through to
        // the superclass.
        if (keyInput.comp_4795() == GLFW.GLFW_KEY_ESCAPE || keyInput.comp_4795() == GLFW.GLFW_KEY_E) {
            method_25419();
            return true;
        }
        return super.method_25404(keyInput);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (click == null) return super.method_25402(click, doubled);
        // Hit tests run in a fixed order: sliders, then buttons 0, 1 and 2, then the panel body.
        // The first match handles the click and returns true.
        int index = sliderAt(click.comp_4798(), click.comp_4799());
        if (index >= 0) {
            dragging = index;
            // Applying the value at once makes a plain click jump the knob to the pointer, not
            // only a drag.
            applySlider(index, click.comp_4798());
            return true;
        }
        if (buttonClick(click.comp_4798(), click.comp_4799(), 0)) {
            SpaosiCardHandScreen.lockPositionFromView();
            return true;
        }
        if (buttonClick(click.comp_4798(), click.comp_4799(), 1)) {
            SpaosiCardHandScreen.clearLockedPosition();
            return true;
        }
        if (buttonClick(click.comp_4798(), click.comp_4799(), 2)) {
            method_25419();
            return true;
        }
        // Clicks on empty panel space are consumed. Clicks outside the panel return false.
        if (insidePanel(click.comp_4798(), click.comp_4799())) return true;
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The drag is tracked by polling GLFW button 0 every frame, so the value follows mouseX
        // while the button stays down. The first frame that reads it as released ends the drag.
        if (dragging >= 0 && class_310.method_1551() != null) {
            long handle = class_310.method_1551().method_22683().method_4490();
            if (GLFW.glfwGetMouseButton(handle, 0) == GLFW.GLFW_PRESS) applySlider(dragging, mouseX);
            else dragging = -1;
        }

        int x = panelX();
        int y = panelY();
        class_327 tr = field_22793;

        // A faint tint from 10 px left of the panel to the full screen height, then a dark border,
        // the panel body, an inner fill and a one-pixel accent line near the top.
        context.method_25294(x - 10, 0, field_22789, field_22790, 0x18000000);
        context.method_25294(x - 5, y - 5, x + PANEL_WIDTH + 5, y + PANEL_HEIGHT + 5, 0xAA000000);
        context.method_25294(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xE80E0B18);
        context.method_25294(x + 2, y + 2, x + PANEL_WIDTH - 2, y + PANEL_HEIGHT - 2, 0xE31B1630);
        context.method_25294(x + 10, y + 8, x + PANEL_WIDTH - 10, y + 9, 0xFFB58BFF);

        context.method_27535(tr, class_2561.method_43470("Настройки карт"), x + 16, y + 18, 0xFFEFE8FF);
        context.method_27535(tr, class_2561.method_43470(SpaosiCardHandScreen.isPositionLocked() ? "Позиция закреплена" : "Позиция свободная"), x + 16, y + 34, 0xFFBFAEFF);

        // Rows start 56 px below the panel top and step by 30, the offsets sliderAt assumes. Each
        // min and max here must match the pair applySlider uses for the same index, or the knob
        // and the stored value drift apart.
        int sx = x + 18;
        drawSlider(context, tr, 0, "Дистанция", SpaosiCardHandScreen.distance(), 0.35D, 4.00D, sx, y + 56, mouseX, mouseY);
        drawSlider(context, tr, 1, "Высота", SpaosiCardHandScreen.heightOffset(), -1.40D, 1.20D, sx, y + 86, mouseX, mouseY);
        drawSlider(context, tr, 2, "Наложение", SpaosiCardHandScreen.gap(), 0.16D, 0.38D, sx, y + 116, mouseX, mouseY);
        drawSlider(context, tr, 3, "Ширина рядов", SpaosiCardHandScreen.radius(), 1.00D, 4.00D, sx, y + 146, mouseX, mouseY);
        drawSlider(context, tr, 4, "Размер", SpaosiCardHandScreen.scale(), 0.60D, 1.65D, sx, y + 176, mouseX, mouseY);
        drawSlider(context, tr, 5, "Звук", SpaosiCardHandScreen.soundVolume(), 0.00D, 1.00D, sx, y + 206, mouseX, mouseY);

        drawButton(context, tr, 0, "Закрепить", mouseX, mouseY);
        drawButton(context, tr, 1, "Сбросить", mouseX, mouseY);
        drawButton(context, tr, 2, "Готово", mouseX, mouseY);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Maps value into 0..1 within min..max and clamps it, so an out-of-range value pins the knob
     * to an end. Example: distance 2.175 on 0.35..4.00 gives t = 1.825 / 3.65 = 0.5, a knob 82 px
     * into the 164 px track.
     */
    private void drawSlider(class_332 context, class_327 tr, int index, String label, double value, double min, double max, int x, int y, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX <= x + SLIDER_WIDTH && mouseY >= y + 12 && mouseY <= y + 12 + SLIDER_HEIGHT;
        double t = (value - min) / (max - min);
        t = class_3532.method_15350(t, 0.0D, 1.0D);
        int knobX = x + (int) Math.round(t * SLIDER_WIDTH);
        context.method_27535(tr, class_2561.method_43470(label), x, y, 0xFFEDE8FF);
        context.method_27535(tr, class_2561.method_43470(format(value)), x + SLIDER_WIDTH + 10, y, 0xFFBFAEFF);
        context.method_25294(x, y + 16, x + SLIDER_WIDTH, y + 20, 0xFF090812);
        context.method_25294(x, y + 16, knobX, y + 20, hover || dragging == index ? 0xFFC8A8FF : 0xFF8D72D6);
        context.method_25294(knobX - 4, y + 12, knobX + 4, y + 24, 0xFF0C0A14);
        context.method_25294(knobX - 3, y + 13, knobX + 3, y + 23, hover || dragging == index ? 0xFFE6D8FF : 0xFFBFAEFF);
    }

    private void drawButton(class_332 context, class_327 tr, int index, String label, int mouseX, int mouseY) {
        int x = buttonX(index);
        int y = buttonY();
        // Hover uses the same test as clicks, so the highlight marks exactly the clickable area.
        boolean hover = buttonClick(mouseX, mouseY, index);
        context.method_25294(x, y, x + 76, y + 18, hover ? 0xFF7D5CC9 : 0xFF3A2B5F);
        context.method_25294(x + 1, y + 1, x + 75, y + 17, hover ? 0xFF9E7BEB : 0xFF4D3A78);
        context.method_27534(tr, class_2561.method_43470(label), x + 38, y + 5, 0xFFFFFFFF);
    }

    private int sliderAt(double mouseX, double mouseY) {
        int x = panelX() + 18;
        int y = panelY() + 56;
        // Each row's hit band is the 14 px strip starting 12 px below its label, matching the
        // track and knob in drawSlider. Edges are inclusive.
        for (int i = 0; i < 6; i++) {
            int sy = y + i * 30 + 12;
            if (mouseX >= x && mouseX <= x + SLIDER_WIDTH && mouseY >= sy && mouseY <= sy + SLIDER_HEIGHT) return i;
        }
        return -1;
    }

    private boolean buttonClick(double mouseX, double mouseY, int index) {
        int x = buttonX(index);
        int y = buttonY();
        return mouseX >= x && mouseX <= x + 76 && mouseY >= y && mouseY <= y + 18;
    }

    private boolean insidePanel(double mouseX, double mouseY) {
        int x = panelX();
        int y = panelY();
        return mouseX >= x && mouseX <= x + PANEL_WIDTH && mouseY >= y && mouseY <= y + PANEL_HEIGHT;
    }

    private int panelX() {
        // Right-aligns the panel with a 12 px margin, but never closer than 8 px to the left edge.
        // A window 854 px wide gives 854 - 286 - 12 = 556.
        return Math.max(8, field_22789 - PANEL_WIDTH - 12);
    }

    private int panelY() {
        // Centers vertically, clamped to 8 px when the window is too short. For height 480 the top
        // is (480 - 296) / 2 = 92.
        return Math.max(8, (field_22790 - PANEL_HEIGHT) / 2);
    }

    private int buttonX(int index) {
        // Buttons are 76 px wide on an 82 px pitch, so index 2 ends at 14 + 164 + 76 = 254 px,
        // inside the 286 px panel.
        return panelX() + 14 + index * 82;
    }

    private int buttonY() {
        return panelY() + PANEL_HEIGHT - 30;
    }

    private void applySlider(int index, double mouseX) {
        int x = panelX() + 18;
        // The pointer's offset along the track becomes a fraction clamped to 0..1, so dragging
        // past either end holds min or max. Example: 41 px into the track gives t = 0.25, and
        // slider 0 sets 0.35 + 3.65 * 0.25 = 1.2625.
        double t = class_3532.method_15350((mouseX - x) / SLIDER_WIDTH, 0.0D, 1.0D);

        // An index outside 0..5 matches no case and changes nothing.
        switch (index) {
            case 0 -> SpaosiCardHandScreen.setDistanceQuiet(lerp(0.35D, 4.00D, t));
            case 1 -> SpaosiCardHandScreen.setHeightQuiet(lerp(-1.40D, 1.20D, t));
            case 2 -> SpaosiCardHandScreen.setGapQuiet(lerp(0.16D, 0.38D, t));
            case 3 -> SpaosiCardHandScreen.setRadiusQuiet(lerp(1.00D, 4.00D, t));
            case 4 -> SpaosiCardHandScreen.setScaleQuiet(lerp(0.60D, 1.65D, t));
            case 5 -> SpaosiCardHandScreen.setSoundVolumeQuiet(lerp(0.00D, 1.00D, t));
        }
    }

    private double lerp(double min, double max, double t) {
        return min + (max - min) * t;
    }

    private String format(double value) {
        // Locale.US keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.US, "%.2f", value);
    }

    @Override
    public void method_25419() {
        // Replaces the inherited behavior with handing parent, possibly null, to method_1507.
        // Escape, E and the third button all end here.
        class_310 client = class_310.method_1551();
        if (client != null) client.method_1507(parent);
    }

    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 296;
    private static final int SLIDER_WIDTH = 164;
    private static final int SLIDER_HEIGHT = 14;
}
