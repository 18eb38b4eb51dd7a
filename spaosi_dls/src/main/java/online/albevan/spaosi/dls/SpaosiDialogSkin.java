/*
 * Restyles and re-lays out dialog screens: reflowVanillaDialogWidgets moves the widgets of a
 * class_11473 screen into a centred panel, and renderDialogBackground paints the backdrop, the
 * panel and the title behind them. Both derive the panel from panelBounds, so they must get the
 * same width and height for the widgets to land inside the painted panel. The layout walks the
 * screen's element tree, hides badge and title widgets, sorts the rest into close, button, input
 * and message groups, then stacks them top to bottom. The drawing helpers share the colour
 * constants, fillVerticalGradient and mix, and the class holds no mutable state.
 */
package online.albevan.spaosi.dls;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11473;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_4264;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpaosiDialogSkin {
    /**
     * Colours are ARGB ints written as signed decimals; a negative value only means the alpha
     * byte's top bit is set.
     */
    private static final int TEXT_MAIN = -13162446;
    private static final int TEXT_MUTED = -9809056;
    private static final int TEXT_DIM = -7441278;
    private static final int PANEL_TOP = -859414;
    private static final int PANEL_BOTTOM = -1519652;
    private static final int PANEL_INNER_TOP = -529679;
    private static final int PANEL_INNER_BOTTOM = -1255710;
    private static final int ACCENT = -3106123;

    private SpaosiDialogSkin() {
    }

    /**
     * instanceof makes a null screen give false.
     */
    public static boolean isSpaosiDialogScreen(class_437 screen) {
        return screen instanceof class_11473 || screen instanceof SpaosiBridgeScreen;
    }

    /**
     * Worked example for 854x480: margin 13, targetW min(632, 816) = 632 within [420, 860],
     * targetH 336 within [280, 420], so x1 = (854 - 632) / 2 = 111 and y1 = clamp(72, 13, 131) =
     * 72, giving (111, 72, 743, 408).
     */
    public static PanelBounds panelBounds(int width, int height) {
        int margin = responsiveMargin(width, height);
        // The usable floors of 210 and 150 let the panel keep a minimum size even when the margins
        // eat more than the window.
        int usableW = Math.max(210, width - margin * 2);
        int usableH = Math.max(150, height - margin * 2);
        int minSide = Math.min(width, height);
        // The width follows the window width but is capped at 1.7 times the height, so very wide
        // windows do not get a stretched panel.
        int targetW = Math.min((int) Math.round(width * 0.74), (int) Math.round(height * 1.7));
        // Width breakpoints pick the cap: 860 below 1100 px, 980 up to 1799 px, 1120 from 1800 px.
        int maxW = width >= 1800 ? 1120 : width >= 1100 ? 980 : 860;
        int minW = minSide < 300 ? 300 : 420;
        int panelW = clamp(targetW, minW, maxW);
        panelW = Math.min(panelW, usableW);
        int targetH = (int) Math.round(height * 0.70);
        int maxH = height >= 900 ? 640 : height >= 520 ? 560 : 420;
        int minH = minSide < 300 ? 220 : 280;
        int panelH = clamp(targetH, minH, maxH);
        panelH = Math.min(panelH, usableH);
        int x1 = (width - panelW) / 2;
        // The Math.max keeps the upper bound at or above the margin, so a panel taller than the
        // space between the margins is pinned at the top margin instead of going negative.
        int y1 = clamp((height - panelH) / 2, margin, Math.max(margin, height - margin - panelH));
        return new PanelBounds(x1, y1, x1 + panelW, y1 + panelH, margin);
    }

    /**
     * One thirty-sixth of the shorter side, clamped to 6..26: a 480 px side gives 13, a 1080 px
     * side gives 30 and is capped at 26.
     */
    public static int responsiveMargin(int width, int height) {
        return clamp(Math.min(width, height) / 36, 6, 26);
    }

    /**
     * Only class_11473 screens are touched, and the width and height must match those passed to
     * renderDialogBackground. Each call places every visible widget again from scratch, so it can
     * run again after a resize.
     */
    public static void reflowVanillaDialogWidgets(class_437 screen, int width, int height) {
        if (!(screen instanceof class_11473)) {
            return;
        }
        PanelBounds panel = panelBounds(width, height);
        List<class_339> widgets = new ArrayList<>();
        // An identity set stops the tree walk from visiting a shared or cyclic element twice, even
        // if its equals treats different elements as equal.
        Set<class_364> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_364 element : screen.method_25396()) {
            collectClickableWidgets(widgets, element, seen);
        }
        List<class_339> inputs = new ArrayList<>();
        List<class_339> buttons = new ArrayList<>();
        List<class_339> messageWidgets = new ArrayList<>();
        List<class_339> closeWidgets = new ArrayList<>();
        for (class_339 widget : widgets) {
            // Widgets whose field_22764 flag is false are skipped, which also keeps widgets hidden
            // by an earlier pass hidden.
            if (widget == null || !widget.field_22764) {
                continue;
            }
            String label = widget.method_25369() == null ? "" : widget.method_25369().getString();
            // Badge and title widgets are not removed from the screen; they get field_22764
            // cleared, a width of 1 and a position of -10000, -10000, so they are neither drawn
            // nor reached by clicks.
            if (isCustomScreenBadgeLabel(label) || isDialogTitleWidget(screen, label, widget)) {
                widget.field_22764 = false;
                widget.method_25358(1);
                widget.method_46421(-10000);
                widget.method_46419(-10000);
                continue;
            }
            // The branch order decides overlaps: a close label wins over being a class_4264, and
            // input detection runs before the body-text test.
            if (isCloseWidgetLabel(label)) {
                closeWidgets.add(widget);
            } else if (widget instanceof class_4264) {
                buttons.add(widget);
            } else if (isInputWidget(widget)) {
                inputs.add(widget);
            } else if (isDialogBodyTextWidget(screen, widget)) {
                messageWidgets.add(widget);
            }
        }
        // Each group is sorted by method_46427 and then method_46426, the same getters the click
        // hit test reads as top and left, so the layout follows reading order.
        inputs.sort(Comparator.comparingInt(class_339::method_46427).thenComparingInt(class_339::method_46426));
        messageWidgets.sort(Comparator.comparingInt(class_339::method_46427).thenComparingInt(class_339::method_46426));
        buttons.sort(Comparator.comparingInt(class_339::method_46427).thenComparingInt(class_339::method_46426));

        // The close size is a twenty-second of the panel width within 18..24; a 632 px panel gives
        // 28, capped to 24, placed 14 px in from the right edge and 13 px below the top.
        int closeSize = clamp(panel.width() / 22, 18, 24);
        for (class_339 close : closeWidgets) {
            close.method_25355(class_2561.method_43470("×"));
            close.method_25358(closeSize);
            close.method_46421(panel.x2() - closeSize - 14);
            close.method_46419(panel.y1() + 13);
        }

        // Leaves 46 px of padding on each side, but never less than 180 px of content width.
        int contentW = Math.max(180, panel.width() - 92);
        int messageW = Math.min(contentW, clamp((int) Math.round(panel.width() * 0.74), 220, 540));
        int inputW = Math.min(contentW, clamp((int) Math.round(panel.width() * 0.68), 220, 440));
        // Input and button heights come from the first widget of each group only, clamped; an
        // input of height 20 becomes 22, so each input takes a step of 44 px.
        int inputH = inputs.isEmpty() ? 0 : clamp(inputs.get(0).method_25364(), 22, 30);
        int inputStep = inputH + 22;
        int columns = buttonColumns(panel.width(), buttons.size());
        int buttonH = buttons.isEmpty() ? 0 : clamp(buttons.get(0).method_25364(), 23, 31);
        int buttonGap = clamp(panel.width() / 58, 7, 14);
        // Ceiling division for the row count: 12 buttons in 2 columns give 6 rows, 5 in 1 column
        // give 5.
        int rows = buttons.isEmpty() ? 0 : (buttons.size() + columns - 1) / columns;
        int messageGap = messageWidgets.isEmpty() ? 0 : clamp(panel.height() / 70, 4, 9);
        // Heights are measured here before any resize, and the placement loop below uses the same
        // pre-resize heights, so the block total and the cursor advance stay in step.
        int messageBlockH = messageWidgets.isEmpty()
                ? 0
                : messageWidgets.stream().mapToInt(SpaosiDialogSkin::dialogTextWidgetHeight).sum() + Math.max(0, messageWidgets.size() - 1) * messageGap;
        int inputBlockH = inputs.size() * inputStep;
        int buttonBlockH = buttons.isEmpty() ? 0 : rows * buttonH + Math.max(0, rows - 1) * buttonGap;
        // The gap after the messages is only added when something follows them, and blockGap only
        // when both inputs and buttons are present.
        int messageBlockGap = !messageWidgets.isEmpty() && (!inputs.isEmpty() || !buttons.isEmpty())
                ? clamp(panel.height() / 20, 14, 28)
                : 0;
        int blockGap = !inputs.isEmpty() && !buttons.isEmpty() ? clamp(panel.height() / 18, 16, 30) : 0;
        int totalH = messageBlockH + messageBlockGap + inputBlockH + blockGap + buttonBlockH;
        // Space reserved at the top for the title, a fifth of the panel height within 50..88; a
        // 336 px panel gives 67, so content starts at y1 + 67.
        int titleBlock = clamp(panel.height() / 5, 50, 88);
        int contentTop = panel.y1() + titleBlock;
        int contentBottom = panel.y2() - clamp(panel.height() / 9, 30, 52);
        // A stack of buttons with no inputs is treated as a menu and centred lower in the panel by
        // centeredMenuContentY.
        boolean menuWithoutInputs = inputs.isEmpty() && !buttons.isEmpty();
        int cursor = centeredMenuContentY(panel, contentTop, contentBottom, totalH, menuWithoutInputs);

        for (class_339 messageWidget : messageWidgets) {
            // Taken before resizeDialogTextWidget so the cursor advances by the height that went
            // into totalH.
            int messageH = dialogTextWidgetHeight(messageWidget);
            resizeDialogTextWidget(messageWidget, messageW);
            messageWidget.method_46421(panel.x1() + (panel.width() - messageW) / 2);
            messageWidget.method_46419(cursor);
            cursor += messageH + messageGap;
        }
        if (!messageWidgets.isEmpty() && (!inputs.isEmpty() || !buttons.isEmpty())) {
            // messageBlockH has no gap after the last message, so that one is taken back.
            cursor += messageBlockGap - messageGap;
        }

        for (class_339 input : inputs) {
            input.method_25358(inputW);
            input.method_46421(panel.x1() + (panel.width() - inputW) / 2);
            // Each input sits 14 px into its step, leaving room above the field within the inputH
            // + 22 step.
            input.method_46419(cursor + 14);
            cursor += inputStep;
        }

        // blockGap is zero unless inputs came before, so buttons right after messages follow only
        // the message gap.
        if (!buttons.isEmpty()) {
            cursor += blockGap;
            int buttonW = buttonWidth(panel.width(), columns);
            // The row width uses the same buttonGap as the spacing below, so startX centres the
            // whole grid; with one column rowW is just buttonW.
            int rowW = columns * buttonW + (columns - 1) * buttonGap;
            int startX = panel.x1() + (panel.width() - rowW) / 2;
            for (int i = 0; i < buttons.size(); i++) {
                class_339 button = buttons.get(i);
                // Buttons fill the grid row by row: with 2 columns, index 5 goes to column 1, row
                // 2.
                int col = i % columns;
                int row = i / columns;
                String label = normalizeButtonLabel(button.method_25369() == null ? "" : button.method_25369().getString());
                // Labels such as "back", "←" or "[Назад]" are all replaced with the single label
                // "Назад".
                if (isBackLikeLabel(label)) {
                    button.method_25355(class_2561.method_43470("Назад"));
                }
                button.method_25358(buttonW);
                button.method_46421(startX + col * (buttonW + buttonGap));
                button.method_46419(cursor + row * (buttonH + buttonGap));
            }
        }
    }

    private static void collectDialogWidgets(class_364 element, List<class_339> inputs, List<class_339> buttons, List<class_339> closeWidgets, Set<class_364> seen) {
        if (element == null || !seen.add(element)) {
            return;
        }
        if (element instanceof class_339 widget && widget.field_22764) {
            String label = widget.method_25369() == null ? "" : widget.method_25369().getString();
            if (isCloseWidgetLabel(label) || isCustomScreenBadgeLabel(label)) {
                closeWidgets.add(widget);
            } else if (widget instanceof class_4264) {
                buttons.add(widget);
            } else if (isInputWidget(widget)) {
                inputs.add(widget);
            }
        }
        if (element instanceof class_4069 parent) {
            for (class_364 child : parent.method_25396()) {
                collectDialogWidgets(child, inputs, buttons, closeWidgets, seen);
            }
        }
    }

    /**
     * Returns the top y of the content block. Worked example for the 336 px panel at y1 72 with
     * three 23 px buttons and 10 px gaps (totalH 89): safe band 139..371, target centre 72 + 212 =
     * 284 within 183..327, so cursor = 284 - 44 = 240, under maxCursor 282.
     */
    private static int centeredMenuContentY(PanelBounds panel, int contentTop, int contentBottom, int totalH, boolean menuWithoutInputs) {
        int safeTop = contentTop;
        int safeBottom = Math.max(safeTop, contentBottom);
        // The latest top at which the block still ends above safeBottom; if the block is taller
        // than the band this falls back to safeTop and the block overflows downward.
        int maxCursor = Math.max(safeTop, safeBottom - totalH);
        int cursor;
        if (menuWithoutInputs) {
            // Menus aim their centre at 63% of the panel height, below the middle.
            int targetCenter = panel.y1() + (int) Math.round(panel.height() * 0.63);
            int minCenter = safeTop + Math.max(0, totalH / 2);
            int maxCenter = safeBottom - Math.max(0, totalH / 2);
            // The Math.max keeps the bounds ordered when the block is taller than the band, since
            // clamp returns min whenever min exceeds max.
            targetCenter = clamp(targetCenter, minCenter, Math.max(minCenter, maxCenter));
            cursor = targetCenter - totalH / 2;
        } else {
            cursor = safeTop + Math.max(0, (safeBottom - safeTop - totalH) / 2);
        }
        // A final clamp keeps either branch's result inside safeTop..maxCursor.
        return clamp(cursor, safeTop, maxCursor);
    }

    /**
     * Returns true only when the click falls on a visible widget with a close label on a
     * class_11473 screen; a null click or any other screen gives false straight away.
     */
    public static boolean tryCloseVanillaCustomBadge(class_437 screen, class_11909 click) {
        if (!(screen instanceof class_11473) || click == null) {
            return false;
        }
        double x = click.comp_4798();
        double y = click.comp_4799();
        List<class_339> widgets = new ArrayList<>();
        Set<class_364> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_364 element : screen.method_25396()) {
            collectClickableWidgets(widgets, element, seen);
        }
        for (class_339 widget : widgets) {
            if (widget == null || !widget.field_22764) {
                continue;
            }
            String label = widget.method_25369() == null ? "" : widget.method_25369().getString();
            if (!isCloseWidgetLabel(label)) {
                continue;
            }
            int x1 = widget.method_46426();
            int y1 = widget.method_46427();
            int x2 = x1 + widget.method_25368();
            int y2 = y1 + widget.method_25364();
            // The bounds check includes both edges, so a click on the right or bottom pixel row
            // also counts.
            if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
                // On a hit, null is passed to method_1507 of the class_310.method_1551() instance,
                // and the loop stops at the first matching widget.
                class_310.method_1551().method_1507(null);
                return true;
            }
        }
        return false;
    }

    /**
     * Close and badge labels are drawn as the square close button, always with the active border,
     * whatever active says; others become a normal button whose kind comes from classifyButton.
     */
    public static void drawVanillaButton(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, class_2561 message, boolean hovered, boolean active) {
        String label = normalizeButtonLabel(message == null ? "" : message.getString());
        if (isCloseWidgetLabel(label) || isCustomScreenBadgeLabel(label)) {
            drawCloseButton(context, tr, x1, y1, x2, y2, hovered, true);
            return;
        }
        drawButton(context, tr, x1, y1, x2, y2, label, "", classifyButton(label), 0xEAEAEA, hovered, active);
    }

    /**
     * Layers are painted back to front: a dark fill, a full-screen gradient, drifting petals, edge
     * bands, then the panel and title, each covering the ones before.
     */
    public static void renderDialogBackground(class_332 context, int width, int height, class_2561 title) {
        class_310 client = class_310.method_1551();
        // With no field_1724 the tick count stays 0, so the petals are drawn frozen in their
        // starting places.
        int ticks = client.field_1724 == null ? 0 : client.field_1724.field_6012;
        PanelBounds panel = panelBounds(width, height);

        context.method_25294(0, 0, width, height, 0xA8000000);
        fillVerticalGradient(context, 0, 0, width, height, -534768355, -334361840);
        renderPetals(context, width, height, ticks);
        renderVignette(context, width, height);

        drawPanel(context, panel.x1(), panel.y1(), panel.x2(), panel.y2());

        // A null or blank title skips both the title text and the divider.
        if (title != null && !title.getString().isBlank()) {
            int titleY = panel.y1() + clamp(panel.height() / 8, 24, 46);
            drawReadableCentered(context, client.field_1772, title, width / 2, titleY, TEXT_MAIN);
            drawDivider(context, panel.x1() + 48, titleY + 17, panel.x2() - 48);
        }
    }

    /**
     * Three widening translucent fills are drawn behind the panel first, then the outer gradient
     * and an inner gradient inset by 5 px, then two one-pixel highlight lines near the top and
     * bottom edges.
     */
    public static void drawPanel(class_332 context, int x1, int y1, int x2, int y2) {
        // glow
        context.method_25294(x1 - 10, y1 - 10, x2 + 10, y2 + 10, 0x16000000);
        context.method_25294(x1 - 5, y1 - 5, x2 + 5, y2 + 5, 1439207850);
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, -791105600);

        fillVerticalGradient(context, x1, y1, x2, y2, PANEL_TOP, PANEL_BOTTOM);
        fillVerticalGradient(context, x1 + 5, y1 + 5, x2 - 5, y2 - 5, PANEL_INNER_TOP, PANEL_INNER_BOTTOM);
        context.method_25294(x1 + 6, y1 + 6, x2 - 6, y1 + 7, 1442838523);
        context.method_25294(x1 + 6, y2 - 8, x2 - 6, y2 - 7, 1187549610);
    }

    public static void drawMessageCard(class_332 context, int x1, int y1, int x2, int y2) {
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, -1831886664);
        fillVerticalGradient(context, x1, y1, x2, y2, -185409046, -219688739);
    }

    public static void drawDivider(class_332 context, int x1, int y, int x2) {
        context.method_25294(x1, y, x2, y + 1, -1194750550);
        context.method_25294(x1 + 18, y + 2, x2 - 18, y + 3, 1173940977);
    }

    /**
     * The border and fill colours are picked by active first and by hovered only when active; the
     * highlight line uses hovered either way.
     */
    public static void drawButton(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, String label, String hint, String kind, int fallbackColor, boolean hovered, boolean active) {
        int border = active ? (hovered ? ACCENT : -4020042) : -4742482;
        int fillTop = active ? (hovered ? -792851 : -1187609) : -1977125;
        int fillBottom = active ? (hovered ? -1650980 : -1979432) : -2767410;

        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x10000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        fillVerticalGradient(context, x1, y1, x2, y2, fillTop, fillBottom);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, hovered ? 2030041083 : 1090516987);

        int textColor = active ? TEXT_MAIN : -6321770;
        String normalizedLabel = normalizeButtonLabel(label);
        // The label is cut to the button width minus 14 px, but never to less than 24 px.
        String safeLabel = ellipsize(tr, normalizedLabel, Math.max(24, x2 - x1 - 14));
        // The text top is offset by half the spare height, at least 1, plus 1: a 20 px button with
        // field_2000 of 9 puts it at y1 + 6.
        int textY = y1 + Math.max(1, (y2 - y1 - tr.field_2000) / 2) + 1;
        context.method_51439(tr, class_2561.method_43470(safeLabel), (x1 + x2) / 2 - tr.method_1727(safeLabel) / 2, textY, textColor, false);
    }

    public static void drawCloseButton(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, boolean hovered, boolean active) {
        int top = hovered ? -992025 : -1584674;
        int bottom = hovered ? -1981485 : -2574134;
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x26000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, active ? ACCENT : -4158811);
        fillVerticalGradient(context, x1, y1, x2, y2, top, bottom);
        int textY = y1 + Math.max(1, (y2 - y1 - tr.field_2000) / 2) + 1;
        drawReadableCentered(context, tr, class_2561.method_43470("×"), (x1 + x2) / 2, textY, TEXT_MAIN);
    }

    /**
     * The label is drawn as a small tag 13 px above the field with its own backing fill, so
     * callers must leave room above y1 for it.
     */
    public static void drawInput(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, String label, String value, boolean selected) {
        String safeLabel = ellipsize(tr, label == null ? "" : label, Math.max(40, x2 - x1 - 10));
        // Label and value are cut to different widths: width minus 10 (at least 40) for the label,
        // width minus 18 (at least 20) for the value.
        int labelY = y1 - 13;
        int labelW = tr.method_1727(safeLabel) + 10;
        context.method_25294(x1, labelY - 1, x1 + labelW, labelY + 10, -571812640);
        context.method_51439(tr, class_2561.method_43470(safeLabel), x1 + 5, labelY + 1, TEXT_MAIN, false);

        int border = selected ? ACCENT : -4158811;
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, selected ? 1439670456 : 0x26000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        fillVerticalGradient(context, x1, y1, x2, y2, -990743, -1717287);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, 1442838523);
        String shown = ellipsize(tr, value == null ? "" : value, Math.max(20, x2 - x1 - 18));
        context.method_51439(tr, class_2561.method_43470(shown), x1 + 8, y1 + Math.max(5, (y2 - y1 - 9) / 2), TEXT_MAIN, false);
    }

    /**
     * A null text is replaced by class_2561.method_43473(), and x is moved left by half of
     * method_27525 so the text centres on centerX.
     */
    public static void drawReadableCentered(class_332 context, class_327 tr, class_2561 text, int centerX, int y, int color) {
        class_2561 safe = text == null ? class_2561.method_43473() : text;
        int x = centerX - tr.method_27525(safe) / 2;
        context.method_51439(tr, safe, x, y, color, false);
    }

    public static void drawReadableLeft(class_332 context, class_327 tr, class_2561 text, int x, int y, int color) {
        class_2561 safe = text == null ? class_2561.method_43473() : text;
        context.method_51439(tr, safe, x, y, color, false);
    }

    public static int textMainColor() {
        return TEXT_MAIN;
    }

    public static int textMutedColor() {
        return TEXT_MUTED;
    }

    public static int textDimColor() {
        return TEXT_DIM;
    }

    public static int accentColor() {
        return ACCENT;
    }

    /**
     * Ten or more buttons are needed for two columns, and only on wide panels: 14 or more from 860
     * px, 11 or more from 700 px. Anything else stays in one column.
     */
    public static int buttonColumns(int panelWidth, int buttonCount) {
        if (buttonCount <= 9) {
            return 1;
        }
        if (panelWidth >= 860 && buttonCount >= 14) {
            return 2;
        }
        if (panelWidth >= 700 && buttonCount >= 11) {
            return 2;
        }
        return 1;
    }

    /**
     * For two columns on a 750 px panel the gap is 12 and (750 - 104 - 12) / 2 = 317, capped to
     * 260.
     */
    public static int buttonWidth(int panelWidth, int columns) {
        int gap = clamp(panelWidth / 58, 6, 13);
        if (columns >= 4) {
            return clamp((panelWidth - 132 - gap * 3) / 4, 128, 210);
        }
        if (columns >= 3) {
            return clamp((panelWidth - 132 - gap * 2) / 3, 140, 230);
        }
        if (columns == 2) {
            return clamp((panelWidth - 104 - gap) / 2, 130, 260);
        }
        // One column takes 66% of the panel width within 210..460: a 632 px panel gives 417.
        return clamp((int) Math.round(panelWidth * 0.66), 210, 460);
    }

    /**
     * Text that already fits comes back unchanged; otherwise characters are kept from the start
     * while the prefix fits in maxWidth minus the width of "...", and the suffix is always added,
     * so the result can be just "...". Each step measures the whole prefix again, so the cost
     * grows with the square of the length.
     */
    public static String ellipsize(class_327 tr, String value, int maxWidth) {
        String safe = value == null ? "" : value;
        if (tr.method_1727(safe) <= maxWidth) {
            return safe;
        }
        String suffix = "...";
        // Clamped to zero so a maxWidth narrower than the suffix keeps no characters rather than a
        // negative allowance.
        int allowed = Math.max(0, maxWidth - tr.method_1727(suffix));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < safe.length(); i++) {
            String next = out.toString() + safe.charAt(i);
            if (tr.method_1727(next) > allowed) {
                break;
            }
            out.append(safe.charAt(i));
        }
        return out + suffix;
    }

    /**
     * Rejects null or blank labels, close, badge and title labels, and class_4264 or input
     * widgets, so it accepts only widgets none of the earlier branches in
     * reflowVanillaDialogWidgets took.
     */
    private static boolean isDialogBodyTextWidget(class_437 screen, class_339 widget) {
        if (widget == null || widget.method_25369() == null) {
            return false;
        }
        String label = widget.method_25369().getString();
        if (label == null || label.isBlank() || isCloseWidgetLabel(label) || isCustomScreenBadgeLabel(label) || isDialogTitleWidget(screen, label, widget)) {
            return false;
        }
        if (widget instanceof class_4264 || isInputWidget(widget)) {
            return false;
        }
        String className = widget.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("text") || className.contains("message") || className.contains("label") || className.contains("body") || label.length() > 0;
    }

    /**
     * A widget counts as the title only if its label equals the screen's method_25440 text after
     * bracket stripping and trimming, and its runtime class name contains "text" or "label"; a
     * blank title matches nothing.
     */
    private static boolean isDialogTitleWidget(class_437 screen, String label, class_339 widget) {
        if (screen == null || label == null || label.isBlank() || widget == null) {
            return false;
        }
        class_2561 title = screen.method_25440();
        String titleText = title == null ? "" : title.getString();
        if (titleText.isBlank()) {
            return false;
        }
        String normalizedLabel = normalizeButtonLabel(label).trim();
        String normalizedTitle = normalizeButtonLabel(titleText).trim();
        if (!normalizedLabel.equals(normalizedTitle)) {
            return false;
        }
        String className = widget.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("text") || className.contains("label");
    }

    /**
     * A null widget counts as 18 px; others use their method_25364 height clamped to 12..96.
     */
    private static int dialogTextWidgetHeight(class_339 widget) {
        if (widget == null) {
            return 18;
        }
        return clamp(widget.method_25364(), 12, 96);
    }

    /**
     * The width is set through method_25358 first, so it still applies when the reflective call
     * below fails.
     */
    private static void resizeDialogTextWidget(class_339 widget, int width) {
        if (widget == null) {
            return;
        }
        widget.method_25358(width);
        // Text widgets that wrap their content expose setMaxWidth; others simply lack it
        try {
            // getMethod finds only public methods, including inherited ones; a missing method, an
            // access failure or an exception inside it is swallowed by the catch.
            Method method = widget.getClass().getMethod("setMaxWidth", int.class);
            method.setAccessible(true);
            method.invoke(widget, width);
        } catch (Exception ignored) {
        }
    }

    /**
     * Input detection matches the runtime class name, lowercased, against three substrings, so a
     * widget class without any of them is not treated as an input.
     */
    private static boolean isInputWidget(class_339 widget) {
        String name = widget.getClass().getName().toLowerCase(Locale.ROOT);
        return name.contains("textfield") || name.contains("editbox") || name.contains("textbox");
    }

    /**
     * Substring match on the lowercased, trimmed label, so any longer label containing one of
     * these phrases counts as a badge.
     */
    private static boolean isCustomScreenBadgeLabel(String label) {
        String normalized = label == null ? "" : label.toLowerCase(Locale.ROOT).trim();
        return normalized.contains("пользовательск")
                || normalized.contains("custom screen")
                || normalized.contains("custom server screen")
                || normalized.contains("server screen");
    }

    /**
     * Unlike the badge test this needs an exact match after lowercasing and trimming; "Close
     * dialog" is not a close label.
     */
    private static boolean isCloseWidgetLabel(String label) {
        String normalized = label == null ? "" : label.toLowerCase(Locale.ROOT).trim();
        return normalized.equals("закрыть") || normalized.equals("close") || normalized.equals("×");
    }

    /**
     * Strips one pair of surrounding square brackets, then trims: "[ Да ]" becomes "Да", "[x]"
     * becomes "x", while "[]" stays as it is because its length is only 2.
     */
    private static String normalizeButtonLabel(String label) {
        String normalized = label == null ? "" : label.trim();
        if (normalized.length() > 2 && normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * The groups are checked in order and the first hit wins. "Удалить" contains "да" too, but the
     * danger test runs first, so it is classed as danger rather than primary.
     */
    private static String classifyButton(String label) {
        String normalized = normalizeButtonLabel(label).toLowerCase(Locale.ROOT);
        if (normalized.contains("нет")
                || normalized.contains("отмена")
                || normalized.contains("назад")
                || normalized.contains("против")
                || normalized.contains("позже")) {
            return "ghost";
        }
        // These are stems, so every word form starting with them matches.
        if (normalized.contains("удал")
                || normalized.contains("снести")
                || normalized.contains("исключ")
                || normalized.contains("запрет")
                || normalized.contains("лиш")) {
            return "danger";
        }
        if (normalized.contains("да")
                || normalized.contains("создать")
                || normalized.contains("дальше")
                || normalized.contains("принять")
                || normalized.contains("понятно")
                || normalized.contains("отправ")
                || normalized.contains("за")) {
            return "primary";
        }
        return "secondary";
    }

    /**
     * An empty or unknown kind falls back to fallbackColor with the alpha byte forced to full:
     * 0xEAEAEA becomes 0xFFEAEAEA.
     */
    public static int kindColor(String kind, int fallbackColor) {
        if (kind == null || kind.isBlank()) {
            return fallbackColor | 0xFF000000;
        }
        return switch (kind) {
            case "primary" -> -34637;
            case "secondary" -> -7572225;
            case "danger" -> -41096;
            case "ghost" -> -8760726;
            default -> fallbackColor | 0xFF000000;
        };
    }

    /**
     * The petals are pseudo-random but deterministic: the same size and tick count always give the
     * same picture, so nothing is stored between frames.
     */
    private static void renderPetals(class_332 context, int width, int height, int ticks) {
        // One petal per 90000 square pixels, kept within 5..14: an 854x480 screen gives 4, raised
        // to 5.
        int count = clamp((width * height) / 90000, 5, 14);
        for (int i = 0; i < count; i++) {
            // The noise seed changes every 5 ticks for x and every 7 for y, while the tick term
            // adds a steady drift that is twice as fast for odd petals. Wrapping by width + 38 and
            // subtracting 19 lets petals run up to 19 px off either edge.
            int x = floorMod((int) (noise(i, ticks / 5, 1) * width * 1.12) + ticks * (i % 2 + 1), width + 38) - 19;
            int y = floorMod((int) (noise(i, ticks / 7, 2) * height * 1.18) + (ticks / 3) * (i % 2 + 1), height + 34) - 17;
            // Tints cycle through three values by index; the three fills below draw one small 8x4
            // shape.
            int tint = i % 3 == 0 ? 888322252 : i % 3 == 1 ? 754965736 : 620756991;
            context.method_25294(x + 1, y, x + 7, y + 1, tint);
            context.method_25294(x, y + 1, x + 8, y + 3, tint);
            context.method_25294(x + 2, y + 3, x + 6, y + 4, tint);
        }
    }

    /**
     * Bands are a ninth of the width and an eighth of the height, at least 18 px; the corners lie
     * under two bands, so they end up darker.
     */
    private static void renderVignette(class_332 context, int width, int height) {
        int bandX = Math.max(18, width / 9);
        int bandY = Math.max(18, height / 8);
        context.method_25294(0, 0, width, bandY, 385875967);
        context.method_25294(0, height - bandY, width, height, 419430399);
        context.method_25294(0, 0, bandX, height, 285212671);
        context.method_25294(width - bandX, 0, width, height, 285212671);
    }

    /**
     * Fills one row per pixel; the first row gets topColor and the last exactly bottomColor. For a
     * height of 3, t is 0, 0.5 and 1. A zero or negative height still draws one row in topColor.
     */
    public static void fillVerticalGradient(class_332 context, int x1, int y1, int x2, int y2, int topColor, int bottomColor) {
        int h = Math.max(1, y2 - y1);
        for (int i = 0; i < h; i++) {
            // The h <= 1 check avoids dividing by zero when there is only one row.
            double t = h <= 1 ? 0.0D : i / (double) (h - 1);
            context.method_25294(x1, y1 + i, x2, y1 + i + 1, mix(topColor, bottomColor, t));
        }
    }

    /**
     * Blends each of the four 8-bit channels on its own, with t clamped to 0..1: mixing 0xFF000000
     * and 0xFFFFFFFF at 0.5 gives round(127.5) = 128 per colour channel, i.e. 0xFF808080.
     */
    public static int mix(int a, int b, double t) {
        double c = Math.max(0.0D, Math.min(1.0D, t));
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;
        // Each blended channel stays within 0..255 because c is clamped, so the shifts below
        // cannot spill into the next byte.
        int ca = (int) Math.round(aa + (ba - aa) * c);
        int cr = (int) Math.round(ar + (br - ar) * c);
        int cg = (int) Math.round(ag + (bg - ag) * c);
        int cb = (int) Math.round(ab + (bb - ab) * c);
        return (ca << 24) | (cr << 16) | (cg << 8) | cb;
    }

    /**
     * Mixes the three ints with fixed 64-bit multipliers and xor-shifts, so equal inputs always
     * give the same output.
     */
    private static double noise(int a, int b, int c) {
        long x = -7046029254386353131L;
        x ^= a * -4658895280553007687L;
        x ^= b * -7723592293110705685L;
        x ^= c * -2960836687051489901L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        x ^= x >>> 31;
        // Keeps the top 53 bits and divides by 2^53, so the result is in [0, 1) and exactly
        // representable as a double.
        return ((x >>> 11) & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
    }

    /**
     * When min is greater than max the result is min, because Math.max is applied last.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Unlike %, the result is never negative for a positive mod: -5 with mod 40 gives 35.
     */
    private static int floorMod(int value, int mod) {
        int result = value % mod;
        return result < 0 ? result + mod : result;
    }

    /**
     * Holds the corners with x2 and y2 exclusive of the panel, so width and height are plain
     * differences, plus the margin panelBounds used.
     */
    @Environment(EnvType.CLIENT)
    public record PanelBounds(int x1, int y1, int x2, int y2, int margin) {
        public int width() {
            return x2 - x1;
        }

        public int height() {
            return y2 - y1;
        }
    }

    /**
     * Walks the element tree depth first and adds every class_339 it finds, visible or not, in
     * visit order; class_4069 elements are searched through their method_25396 children, and the
     * seen set keeps each element to one visit.
     */
    private static void collectClickableWidgets(List<class_339> out, class_364 element, Set<class_364> seen) {
        if (element == null || seen.contains(element)) {
            return;
        }
        seen.add(element);
        if (element instanceof class_339 widget) {
            out.add(widget);
        }
        if (element instanceof class_4069 parent) {
            for (class_364 child : parent.method_25396()) {
                collectClickableWidgets(out, child, seen);
            }
        }
    }

    /**
     * Exact match after bracket stripping, lowercasing and trimming, so "назад" counts as
     * back-like but "назад в меню" does not.
     */
    private static boolean isBackLikeLabel(String label) {
        String normalized = normalizeButtonLabel(label).toLowerCase(Locale.ROOT).trim();
        return normalized.equals("назад")
                || normalized.equals("back")
                || normalized.equals("←")
                || normalized.equals("← назад");
    }
}
