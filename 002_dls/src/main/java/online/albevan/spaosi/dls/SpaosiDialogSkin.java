/*
 * Lays out and paints a themed skin for dialog screens on the client. panelBounds derives a
 * centred panel rectangle from the screen size. reflowVanillaDialogWidgets walks the screen's
 * element tree and sorts widgets into hidden, close, button, input and body-text groups. It then
 * moves them into that panel, stacking messages, inputs and buttons from a shared y cursor.
 * renderDialogBackground and the draw helpers paint the backdrop, panel, buttons, inputs and text
 * from filled rectangles and per-row gradients built by mix. Layout and painting both call
 * panelBounds with the same width and height, which is what keeps moved widgets inside the painted
 * panel.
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

/**
 * Only static members and a private constructor, so every method works from its parameters alone
 * and the colour constants are the only shared data.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiDialogSkin {
    /**
     * ARGB ints with alpha in the top byte, the layout mix reads them in; TEXT_MAIN is opaque
     * white and the other text colours are exposed through the accessors below.
     */
    private static final int TEXT_MAIN = 0xFFFFFFFF;
    private static final int TEXT_MUTED = -1385499;
    private static final int TEXT_DIM = -3295033;

    /**
     * Gradient endpoints for drawPanel: the outer pair fills the whole panel, the inner pair a
     * rectangle inset 5 pixels on every side.
     */
    private static final int PANEL_TOP = -200013033;
    private static final int PANEL_BOTTOM = -267713008;
    private static final int PANEL_INNER_TOP = -383577564;
    private static final int PANEL_INNER_BOTTOM = -451474408;

    /**
     * Also the hovered top colour of drawCloseButton; kindColor returns the same value for
     * "primary".
     */
    private static final int ACCENT = -34637;

    private SpaosiDialogSkin() {
    }

    /**
     * Accepts SpaosiBridgeScreen too, but reflowVanillaDialogWidgets and
     * tryCloseVanillaCustomBadge test for class_11473 alone, so bridge screens get neither reflow
     * nor close hit-testing from them.
     */
    public static boolean isSpaosiDialogScreen(class_437 screen) {
        return screen instanceof class_11473
                || screen instanceof SpaosiBridgeScreen;
    }

    /**
     * Each side takes a target share of the screen, is clamped into a size band, then capped by
     * the usable area. For 1920x1080: margin 1080/36 = 30, clamped to 26; targetW = min(1190,
     * 1534) = 1190, capped by maxW 960; targetH = 756, capped by maxH 640; x1 = (1920 - 960) / 2 =
     * 480; y1 = clamp(220, 26, 414) = 220. Result (480, 220, 1440, 860).
     */
    public static PanelBounds panelBounds(int width, int height) {
        int margin = responsiveMargin(width, height);
        int usableW = Math.max(210, width - margin * 2);
        int usableH = Math.max(150, height - margin * 2);
        int minSide = Math.min(width, height);
        // Taking the smaller of 62% of the width and 142% of the height keeps a wide but short
        // screen from producing an over-wide panel.
        int targetW = Math.min((int) Math.round(width * 0.62D), (int) Math.round(height * 1.42D));
        // Bands step with resolution: the width cap is 960, 860 or 760 at widths of at least 1800,
        // at least 1100, or below; the minimums drop when the shorter side is under 300.
        int maxW = width >= 1800 ? 960 : width >= 1100 ? 860 : 760;
        int minW = minSide < 300 ? 300 : 380;
        int panelW = clamp(targetW, minW, maxW);
        // Capping after the clamp lets the usable area win over minW when the screen is too small
        // for the band.
        panelW = Math.min(panelW, usableW);
        int targetH = (int) Math.round(height * 0.70D);
        int maxH = height >= 900 ? 640 : height >= 520 ? 560 : 420;
        int minH = minSide < 300 ? 220 : 280;
        int panelH = clamp(targetH, minH, maxH);
        panelH = Math.min(panelH, usableH);
        int x1 = (width - panelW) / 2;
        // The upper bound is at least margin, so when the panel is taller than height minus two
        // margins the clamp pins y1 to the margin; x1 gets no such clamp.
        int y1 = clamp((height - panelH) / 2, margin, Math.max(margin, height - margin - panelH));
        return new PanelBounds(x1, y1, x1 + panelW, y1 + panelH, margin);
    }

    /**
     * One 36th of the shorter side held to 6..26: a shorter side of 720 gives 20, one of 1080
     * gives 30 and then 26.
     */
    public static int responsiveMargin(int width, int height) {
        return clamp(Math.min(width, height) / 36, 6, 26);
    }

    /**
     * Moves and resizes widgets in place and returns nothing; a screen that is not class_11473 is
     * left untouched. The steps are collect, classify, sort, pin close widgets, measure every
     * block, pick a start y, then place messages, inputs and buttons in that order. The height
     * measured for each block must match what the placement loops add to the cursor, or the blocks
     * drift from the computed centre.
     */
    public static void reflowVanillaDialogWidgets(class_437 screen, int width, int height) {
        if (!(screen instanceof class_11473)) {
            return;
        }
        PanelBounds panel = panelBounds(width, height);
        List<class_339> widgets = new ArrayList<>();
        // Identity-based, so each element is visited once even when reachable through several
        // parents, and a cycle in the tree cannot recurse forever.
        Set<class_364> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_364 element : screen.method_25396()) {
            collectClickableWidgets(widgets, element, seen);
        }
        List<class_339> inputs = new ArrayList<>();
        List<class_339> buttons = new ArrayList<>();
        List<class_339> messageWidgets = new ArrayList<>();
        List<class_339> closeWidgets = new ArrayList<>();
        // The first matching group wins, so order matters. A widget that matches none keeps its
        // position.
        for (class_339 widget : widgets) {
            if (widget == null || !widget.field_22764) {
                continue;
            }
            String label = widget.method_25369() == null ? "" : widget.method_25369().getString();
            if (isCustomScreenBadgeLabel(label) || isDialogTitleWidget(screen, label, widget)) {
                // Beyond clearing field_22764, the widget is shrunk to 1 pixel wide and parked at
                // -10000 on both axes, so it neither takes layout space nor sits over the panel.
                widget.field_22764 = false;
                widget.method_25358(1);
                widget.method_46421(-10000);
                widget.method_46419(-10000);
                continue;
            }
            if (isCloseWidgetLabel(label)) {
                closeWidgets.add(widget);
                continue;
            }
            if (widget instanceof class_4264) {
                buttons.add(widget);
                continue;
            }
            if (isInputWidget(widget)) {
                inputs.add(widget);
                continue;
            }
            if (isDialogBodyTextWidget(screen, widget)) {
                messageWidgets.add(widget);
            }
        }
        // Sorting by y, then x, keeps the widgets' original reading order when they are restacked.
        inputs.sort(Comparator.comparingInt(class_339::method_46427).thenComparingInt(class_339::method_46426));
        messageWidgets.sort(Comparator.comparingInt(class_339::method_46427).thenComparingInt(class_339::method_46426));
        buttons.sort(Comparator.comparingInt(class_339::method_46427).thenComparingInt(class_339::method_46426));
        // Close size is a 22nd of the panel width held to 18..24: a 960-wide panel gives 43, which
        // clamps to 24. Each close widget sits 14 pixels in from the right edge and 13 down from
        // the top.
        int closeSize = clamp(panel.width() / 22, 18, 24);
        for (class_339 close : closeWidgets) {
            // The new label is one isCloseWidgetLabel accepts, so a later reflow or
            // tryCloseVanillaCustomBadge still recognises the widget.
            close.method_25355(class_2561.method_43470("\u00d7"));
            close.method_25358(closeSize);
            close.method_46421(panel.x2() - closeSize - 14);
            close.method_46419(panel.y1() + 13);
        }

        // For a 960-wide panel, contentW = 868; messageW = min(868, clamp(710, 220, 540)) = 540;
        // inputW = min(868, clamp(653, 220, 440)) = 440.
        int contentW = Math.max(180, panel.width() - 92);
        int messageW = Math.min(contentW, clamp((int) Math.round(panel.width() * 0.74D), 220, 540));
        int inputW = Math.min(contentW, clamp((int) Math.round(panel.width() * 0.68D), 220, 440));
        // Row heights come from the first widget of each group only. inputStep pays for the
        // 14-pixel offset each input gets in its loop, which holds drawInput's label, drawn 13
        // pixels above the field.
        int inputH = inputs.isEmpty() ? 0 : clamp(inputs.get(0).method_25364(), 22, 30);
        int inputStep = inputH + 22;
        int columns = buttonColumns(panel.width(), buttons.size());
        int buttonH = buttons.isEmpty() ? 0 : clamp(buttons.get(0).method_25364(), 23, 31);
        int buttonGap = clamp(panel.width() / 58, 7, 14);
        // Ceiling division: 5 buttons in 2 columns gives 3 rows.
        int rows = buttons.isEmpty() ? 0 : (buttons.size() + columns - 1) / columns;
        int messageGap = messageWidgets.isEmpty() ? 0 : clamp(panel.height() / 70, 4, 9);
        // Sums each message height plus one gap between neighbours, with none after the last.
        int messageBlockH = messageWidgets.isEmpty()
                ? 0
                : messageWidgets.stream().mapToInt(SpaosiDialogSkin::dialogTextWidgetHeight).sum()
                + Math.max(0, messageWidgets.size() - 1) * messageGap;
        int inputBlockH = inputs.size() * inputStep;
        int buttonBlockH = buttons.isEmpty() ? 0 : rows * buttonH + Math.max(0, rows - 1) * buttonGap;
        // The gap after the messages exists only when something follows them; blockGap exists only
        // between an input block and a button block.
        int messageBlockGap = !messageWidgets.isEmpty() && (!inputs.isEmpty() || !buttons.isEmpty())
                ? clamp(panel.height() / 20, 14, 28)
                : 0;
        int blockGap = !inputs.isEmpty() && !buttons.isEmpty() ? clamp(panel.height() / 18, 16, 30) : 0;
        // Example with a 960x640 panel, two 20-high messages and four 20-high buttons:
        // messageBlockH = 40 + 9 = 49, messageBlockGap = 28, buttons 2 columns x 2 rows of 23 with
        // a 14 gap = 60, so totalH = 137.
        int totalH = messageBlockH + messageBlockGap + inputBlockH + blockGap + buttonBlockH;
        // The top band left for the title, and a bottom band, bound the area the content is
        // centred in. For the panel at y 220..860: contentTop = 220 + 88 = 308, contentBottom =
        // 860 - 52 = 808.
        int titleBlock = clamp(panel.height() / 5, 50, 88);
        int contentTop = panel.y1() + titleBlock;
        int contentBottom = panel.y2() - clamp(panel.height() / 9, 30, 52);
        boolean menuWithoutInputs = inputs.isEmpty() && !buttons.isEmpty();
        // Continuing the example: menuWithoutInputs is true, targetCenter = 220 + 403 = 623, which
        // is within 376..740, so cursor = 623 - 68 = 555.
        int cursor = centeredMenuContentY(panel, contentTop, contentBottom, totalH, menuWithoutInputs);

        // The height is read before resizeDialogTextWidget runs, so the step matches the
        // pre-resize height that messageBlockH was built from.
        for (class_339 messageWidget : messageWidgets) {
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

        // Each input goes 14 pixels below the cursor and the cursor then moves inputH + 22,
        // leaving 8 pixels below the field.
        for (class_339 input : inputs) {
            input.method_25358(inputW);
            input.method_46421(panel.x1() + (panel.width() - inputW) / 2);
            input.method_46419(cursor + 14);
            cursor += inputStep;
        }
        // Buttons fill a grid row by row, index i at column i % columns and row i / columns, and
        // each row is centred as a whole. For 960 wide and 2 columns: buttonW = 260, rowW = 2 *
        // 260 + 14 = 534, startX = x1 + 213.
        if (!buttons.isEmpty()) {
            cursor += blockGap;
            int buttonW = buttonWidth(panel.width(), columns);
            int rowW = columns * buttonW + (columns - 1) * buttonGap;
            int startX = panel.x1() + (panel.width() - rowW) / 2;
            for (int i = 0; i < buttons.size(); i++) {
                class_339 button = buttons.get(i);
                int col = i % columns;
                int row = i / columns;
                String label = normalizeButtonLabel(button.method_25369() == null ? "" : button.method_25369().getString());
                // Matched after bracket stripping, trimming and lower-casing, so "[Cancel]" or
                // "BACK" is also shown as Назад.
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
     * Two modes. A menu of buttons alone aims its centre at 63% of the panel height, clamped so
     * the block fits between the bounds; anything else is centred in the content area. The final
     * clamp keeps the block from starting above safeTop. When totalH exceeds the area, maxCursor
     * collapses to safeTop, so the block starts there and runs past the bottom.
     */
    private static int centeredMenuContentY(PanelBounds panel, int contentTop, int contentBottom, int totalH, boolean menuWithoutInputs) {
        int safeTop = contentTop;
        int safeBottom = Math.max(safeTop, contentBottom);
        int maxCursor = Math.max(safeTop, safeBottom - totalH);
        int cursor;
        if (menuWithoutInputs) {
            int targetCenter = panel.y1() + (int) Math.round(panel.height() * 0.63D);
            int minCenter = safeTop + Math.max(0, totalH / 2);
            int maxCenter = safeBottom - Math.max(0, totalH / 2);
            targetCenter = clamp(targetCenter, minCenter, Math.max(minCenter, maxCenter));
            cursor = targetCenter - totalH / 2;
        } else {
            // Math.max(0, ...) pins an overflowing block to the top instead of pushing it above
            // safeTop.
            cursor = safeTop + Math.max(0, (safeBottom - safeTop - totalH) / 2);
        }
        return clamp(cursor, safeTop, maxCursor);
    }

    /**
     * Returns true only when the click lands on a visible widget whose label isCloseWidgetLabel
     * accepts, so the caller can treat the click as used. The element tree is walked anew on each
     * call. A null click or a non-class_11473 screen returns false at once.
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
            // Both edges are inclusive, so a click exactly on x2 or y2 still counts as a hit.
            if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
                // Sets the client's current screen to null and stops at the first hit.
                class_310.method_1551().method_1507(null);
                return true;
            }
        }
        return false;
    }

    /**
     * The label is normalised first, so "[Close]" reaches the close-button path as "Close". That
     * path is always drawn as active; every other label goes to drawButton with the kind from
     * classifyButton.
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
     * Layers are painted back to front, each fill over the last: base colour, full-screen
     * gradient, petals, vignette, panel, then title and divider. The tick count comes from
     * field_6012 of client.field_1724, or 0 when that is null, which freezes the petals. A null or
     * blank title skips the title and divider; with a 640-high panel the title sits 46 below the
     * top and the divider 17 below that, 48 in from each side.
     */
    public static void renderDialogBackground(class_332 context, int width, int height, class_2561 title) {
        class_310 client = class_310.method_1551();
        int ticks = client.field_1724 == null ? 0 : client.field_1724.field_6012;
        PanelBounds panel = panelBounds(width, height);
        context.method_25294(0, 0, width, height, -804912375);
        fillVerticalGradient(context, 0, 0, width, height, -1188623074, -804912375);
        renderPetals(context, width, height, ticks);
        renderVignette(context, width, height);
        drawPanel(context, panel.x1(), panel.y1(), panel.x2(), panel.y2());
        if (title != null && !title.getString().isBlank()) {
            int titleY = panel.y1() + clamp(panel.height() / 8, 24, 46);
            drawReadableCentered(context, client.field_1772, title, width / 2, titleY, TEXT_MAIN);
            drawDivider(context, panel.x1() + 48, titleY + 17, panel.x2() - 48);
        }
    }

    /**
     * Three rectangles at 10, 5 and 3 pixels outside the bounds form the shadow and border. The
     * outer gradient fills the bounds and the inner gradient is inset 5 pixels. Two 1-pixel lines
     * run near the top and bottom edges.
     */
    public static void drawPanel(class_332 context, int x1, int y1, int x2, int y2) {
        context.method_25294(x1 - 10, y1 - 10, x2 + 10, y2 + 10, 0x42000000);
        context.method_25294(x1 - 5, y1 - 5, x2 + 5, y2 + 5, -1325434701);
        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, -533983195);
        fillVerticalGradient(context, x1, y1, x2, y2, PANEL_TOP, PANEL_BOTTOM);
        fillVerticalGradient(context, x1 + 5, y1 + 5, x2 - 5, y2 - 5, PANEL_INNER_TOP, PANEL_INNER_BOTTOM);
        context.method_25294(x1 + 6, y1 + 6, x2 - 6, y1 + 7, 687865855);
        context.method_25294(x1 + 6, y2 - 8, x2 - 6, y2 - 7, 0x70000000);
    }

    /**
     * A 1-pixel frame drawn first, then a gradient covering all but that frame.
     */
    public static void drawMessageCard(class_332 context, int x1, int y1, int x2, int y2) {
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, 1761573043);
        fillVerticalGradient(context, x1, y1, x2, y2, -1340995565, -1475738357);
    }

    public static void drawDivider(class_332 context, int x1, int y, int x2) {
        context.method_25294(x1, y, x2, y + 1, -1056999245);
        context.method_25294(x1 + 18, y + 2, x2 - 18, y + 3, 905969663);
    }

    /**
     * Colours are picked by active first, then hovered; an inactive button ignores hovered except
     * in the top line. The label is bracket-stripped, shown as Назад when back-like, and
     * ellipsized to the width minus 14 (never under 24). Text y centres the font height field_2000
     * with at least 1 pixel of top room plus 1: a 23-high button with a 9-high font gets 7 + 1 =
     * 8.
     */
    public static void drawButton(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, String label, String hint, String kind, int fallbackColor, boolean hovered, boolean active) {
        int border = active ? (hovered ? -2569774 : -6452330) : -10596520;
        int fillTop = active ? (hovered ? -11911866 : -13292749) : -14410715;
        int fillBottom = active ? (hovered ? -13818837 : -14608097) : -15133926;
        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, 0x36000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        fillVerticalGradient(context, x1, y1, x2, y2, fillTop, fillBottom);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, hovered ? 1442840575 : 0x22FFFFFF);
        int textColor = active ? TEXT_MAIN : -6518892;
        String normalizedLabel = normalizeButtonLabel(label);
        String shown = isBackLikeLabel(normalizedLabel) ? "Назад" : normalizedLabel;
        String safeLabel = ellipsize(tr, shown, Math.max(24, x2 - x1 - 14));
        int textY = y1 + Math.max(1, (y2 - y1 - tr.field_2000) / 2) + 1;
        drawReadableCentered(context, tr, class_2561.method_43470(safeLabel), (x1 + x2) / 2, textY, textColor);
    }

    /**
     * Hovering swaps the gradient pair and active swaps the border; the × glyph is centred with
     * the same vertical rule as drawButton.
     */
    public static void drawCloseButton(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, boolean hovered, boolean active) {
        int top = hovered ? ACCENT : -12903631;
        int bottom = hovered ? -4309384 : -14938854;
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x44000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, active ? -14370 : -7513484);
        fillVerticalGradient(context, x1, y1, x2, y2, top, bottom);
        int textY = y1 + Math.max(1, (y2 - y1 - tr.field_2000) / 2) + 1;
        drawReadableCentered(context, tr, class_2561.method_43470("×"), (x1 + x2) / 2, textY, TEXT_MAIN);
    }

    /**
     * The label strip sits 13 pixels above the field and its backing rectangle is 10 pixels wider
     * than the ellipsized label. The label is cut to the field width minus 10 (at least 40) and
     * the value to the width minus 18 (at least 20). selected changes the glow and border. Value y
     * is y1 + max(5, (height - 9) / 2), so a 24-high field puts text 7 pixels down.
     */
    public static void drawInput(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, String label, String value, boolean selected) {
        String safeLabel = ellipsize(tr, label == null ? "" : label, Math.max(40, x2 - x1 - 10));
        int labelY = y1 - 13;
        int labelW = tr.method_1727(safeLabel) + 10;
        context.method_25294(x1, labelY - 1, x1 + labelW, labelY + 10, -804649717);
        context.method_51439(tr, class_2561.method_43470(safeLabel), x1 + 5, labelY + 1, 0xFFFFFFFF, false);
        int border = selected ? -25660 : -7513484;
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, selected ? 1224702131 : 0x28000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        fillVerticalGradient(context, x1, y1, x2, y2, -15726575, -16251896);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, 0x22FFFFFF);
        String shown = ellipsize(tr, value == null ? "" : value, Math.max(20, x2 - x1 - 18));
        context.method_51439(tr, class_2561.method_43470(shown), x1 + 8, y1 + Math.max(5, (y2 - y1 - 9) / 2), TEXT_MAIN, false);
    }

    /**
     * A null text becomes empty. The text is centred on its measured width, and a dark copy drawn
     * 1 pixel down-right before the coloured one serves as the shadow.
     */
    public static void drawReadableCentered(class_332 context, class_327 tr, class_2561 text, int centerX, int y, int color) {
        class_2561 safe = text == null ? class_2561.method_43473() : text;
        int x = centerX - tr.method_27525(safe) / 2;
        context.method_51439(tr, safe, x + 1, y + 1, 0xE0000000, false);
        context.method_51439(tr, safe, x, y, color, false);
    }

    /**
     * Same shadow-then-text drawing as drawReadableCentered, anchored at x instead of centred.
     */
    public static void drawReadableLeft(class_332 context, class_327 tr, class_2561 text, int x, int y, int color) {
        class_2561 safe = text == null ? class_2561.method_43473() : text;
        context.method_51439(tr, safe, x + 1, y + 1, 0xE0000000, false);
        context.method_51439(tr, safe, x, y, color, false);
    }

    /**
     * These accessors let other classes reuse the palette without the private constants.
     */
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
     * Rules run in order: 0 or 1 buttons give 1 column; exactly 3 are stacked in 1 column; 8 or
     * more on a panel at least 760 wide give 3; any other count on a panel at least 390 wide gives
     * 2; otherwise 1. So 4 buttons at 960 give 2, 9 at 960 give 3, and 9 at 700 give 2.
     */
    public static int buttonColumns(int panelWidth, int buttonCount) {
        if (buttonCount <= 1) {
            return 1;
        }
        if (buttonCount == 3) {
            return 1;
        }
        if (panelWidth >= 760 && buttonCount >= 8) {
            return 3;
        }
        if (panelWidth >= 390) {
            return 2;
        }
        return 1;
    }

    /**
     * Width is the panel minus side padding and gaps, split per column and clamped. Three columns
     * at 960: gap 13, (960 - 132 - 26) / 3 = 267, clamped to 230. One column at 400: round(248) =
     * 248, within 190..390.
     */
    public static int buttonWidth(int panelWidth, int columns) {
        int gap = clamp(panelWidth / 58, 6, 13);
        if (columns >= 3) {
            return clamp((panelWidth - 132 - gap * 2) / 3, 150, 230);
        }
        if (columns == 2) {
            return clamp((panelWidth - 104 - gap) / 2, 130, 260);
        }
        return clamp((int) Math.round(panelWidth * 0.62D), 190, 390);
    }

    /**
     * A fitting string is returned unchanged. Otherwise the longest prefix that fits in maxWidth
     * minus the width of "..." is kept and "..." appended. If not even one character fits, only
     * "..." comes back, and that can be wider than a maxWidth smaller than the suffix. Null is
     * treated as empty.
     */
    public static String ellipsize(class_327 tr, String value, int maxWidth) {
        String safe = value == null ? "" : value;
        if (tr.method_1727(safe) <= maxWidth) {
            return safe;
        }
        String suffix = "...";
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
     * Null or blank labels are refused, as is any widget another group claims: close, badge,
     * title, pressable or input. Because of the final length test, every other widget with a
     * non-blank label is accepted, whatever its class name.
     */
    private static boolean isDialogBodyTextWidget(class_437 screen, class_339 widget) {
        if (widget == null || widget.method_25369() == null) {
            return false;
        }
        String label = widget.method_25369().getString();
        if (label == null || label.isBlank()) {
            return false;
        }
        if (isCloseWidgetLabel(label) || isCustomScreenBadgeLabel(label) || isDialogTitleWidget(screen, label, widget) || widget instanceof class_4264 || isInputWidget(widget)) {
            return false;
        }
        String className = widget.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("text")
                || className.contains("message")
                || className.contains("label")
                || className.contains("body")
                || label.length() > 0;
    }

    /**
     * The title is hidden only when the bracket-stripped, trimmed label equals the stripped screen
     * title and the widget's class name holds "text" or "label". Title "Shop" and a label widget
     * "[Shop]" match; a button with the same text does not.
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
     * Clamped to 12..96; null gives 18.
     */
    private static int dialogTextWidgetHeight(class_339 widget) {
        if (widget == null) {
            return 18;
        }
        return clamp(widget.method_25364(), 12, 96);
    }

    /**
     * The width is set first. Then a public setMaxWidth(int), found through getMethod including
     * inherited ones, is called by reflection if present. Any failure is swallowed, so widgets
     * without it keep just the new width.
     */
    private static void resizeDialogTextWidget(class_339 widget, int width) {
        if (widget == null) {
            return;
        }
        widget.method_25358(width);
        try {
            Method method = widget.getClass().getMethod("setMaxWidth", int.class);
            method.setAccessible(true);
            method.invoke(widget, width);
        } catch (Exception ignored) {
        }
    }

    /**
     * Goes by the lower-cased runtime class name alone, so a class whose name lacks these
     * fragments is never treated as an input.
     */
    private static boolean isInputWidget(class_339 widget) {
        String name = widget.getClass().getName().toLowerCase(Locale.ROOT);
        return name.contains("textfield") || name.contains("editbox") || name.contains("textbox");
    }

    /**
     * Substring match on the trimmed, lower-cased label, so any label containing "server screen"
     * qualifies.
     */
    private static boolean isCustomScreenBadgeLabel(String label) {
        String normalized = label == null ? "" : label.toLowerCase(Locale.ROOT).trim();
        return normalized.contains("пользовательск")
                || normalized.contains("custom screen")
                || normalized.contains("custom server screen")
                || normalized.contains("server screen");
    }

    /**
     * Exact match after trimming and lower-casing, with no bracket stripping; "×" is listed so
     * relabelled close widgets still match. Callers that want "[Close]" to match normalise first,
     * as drawVanillaButton does.
     */
    private static boolean isCloseWidgetLabel(String label) {
        String normalized = label == null ? "" : label.toLowerCase(Locale.ROOT).trim();
        return normalized.equals("закрыть") || normalized.equals("close") || normalized.equals("×");
    }

    /**
     * Strips one pair of surrounding brackets, so "[OK]" becomes "OK" and "[[A]]" becomes "[A]".
     * "[]" is kept as is because its length is only 2.
     */
    private static String normalizeButtonLabel(String label) {
        String normalized = label == null ? "" : label.trim();
        if (normalized.length() > 2 && normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * The first matching kind wins, in the order ghost, danger, primary, then secondary. Matching
     * is by substring, so the order matters: "назад" contains "за" and would read as primary, but
     * the ghost test catches it first.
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
     * Null, blank or unknown kinds return fallbackColor with alpha forced to 255, so 0xEAEAEA
     * becomes 0xFFEAEAEA; known kinds return fixed colours.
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
     * Count is the screen area divided by 52000, held to 8..24: 1920x1080 gives 39, clamped to 24,
     * and 854x480 gives 7, raised to 8. Each petal's base position is re-hashed every 5 ticks (x)
     * or 6 ticks (y) and drifts linearly with ticks. Wrapping over width + 32 and then subtracting
     * 16 lets petals enter and leave 16 pixels beyond each edge. Each petal is three stacked fills
     * forming a 5x4 shape, and its tint cycles with i % 3.
     */
    private static void renderPetals(class_332 context, int width, int height, int ticks) {
        int count = clamp((width * height) / 52000, 8, 24);
        for (int i = 0; i < count; i++) {
            // floorMod keeps the wrapped value in [0, width + 32) even if the sum is negative.
            int x = floorMod((int) (noise(i, ticks / 5, 1) * width * 1.15D) + ticks * (i % 3 + 1), width + 32) - 16;
            int y = floorMod((int) (noise(i, ticks / 6, 2) * height * 1.25D) + (ticks / 2) * (i % 2 + 1), height + 32) - 16;
            int tint = (i % 3 == 0) ? 1728041956 : (i % 3 == 1) ? 1442429396 : 1358948592;
            context.method_25294(x + 1, y, x + 4, y + 1, tint);
            context.method_25294(x, y + 1, x + 5, y + 3, tint);
            context.method_25294(x + 1, y + 3, x + 4, y + 4, tint);
        }
    }

    /**
     * Top and bottom bands are max(18, height / 8) tall and side bands max(18, width / 9) wide;
     * the corners are covered twice and come out darker.
     */
    private static void renderVignette(class_332 context, int width, int height) {
        int bandX = Math.max(18, width / 9);
        int bandY = Math.max(18, height / 8);
        context.method_25294(0, 0, width, bandY, 0x46000000);
        context.method_25294(0, height - bandY, width, height, 0x46000000);
        context.method_25294(0, 0, bandX, height, 0x30000000);
        context.method_25294(width - bandX, 0, width, height, 0x30000000);
    }

    /**
     * One fill per pixel row, with t running from 0 on the first row to 1 on the last. A height of
     * 0 or less is forced to 1, so one row is still painted at y1.
     */
    public static void fillVerticalGradient(class_332 context, int x1, int y1, int x2, int y2, int topColor, int bottomColor) {
        int h = Math.max(1, y2 - y1);
        for (int i = 0; i < h; i++) {
            double t = h <= 1 ? 0D : (double) i / (double) (h - 1);
            context.method_25294(x1, y1 + i, x2, y1 + i + 1, mix(topColor, bottomColor, t));
        }
    }

    /**
     * Linear interpolation per channel, alpha included, with t clamped to [0, 1]. Unsigned shifts
     * split ARGB ints whose alpha is 128 or more. Example: mix(0xFF000000, 0xFFFFFFFF, 0.5) rounds
     * 127.5 to 128 in each colour channel, giving 0xFF808080.
     */
    public static int mix(int a, int b, double t) {
        double c = Math.max(0D, Math.min(1D, t));
        int aa = (a >>> 24) & 255;
        int ar = (a >>> 16) & 255;
        int ag = (a >>> 8) & 255;
        int ab = a & 255;
        int ba = (b >>> 24) & 255;
        int br = (b >>> 16) & 255;
        int bg = (b >>> 8) & 255;
        int bb = b & 255;
        int ca = (int) Math.round(aa + (ba - aa) * c);
        int cr = (int) Math.round(ar + (br - ar) * c);
        int cg = (int) Math.round(ag + (bg - ag) * c);
        int cb = (int) Math.round(ab + (bb - ab) * c);
        return (ca << 24) | (cr << 16) | (cg << 8) | cb;
    }

    // Deterministic hash of the three inputs mapped to [0, 1).
    private static double noise(int a, int b, int c) {
        long x = 0x9E3779B97F4A7C15L;
        // Each int input is widened to long before multiplying, so the products wrap in 64 bits.
        x ^= a * -4658895280553007687L;
        x ^= b * -7723592293110705685L;
        x ^= c * -2960836687051489901L;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        x = x ^ (x >>> 31);
        // Shifting right by 11 leaves 53 bits, and dividing by 2^53 gives a double below 1 in
        // which every such value is exact.
        return (x >>> 11 & 0x1fffffffffffffL) / (double) (1L << 53);
    }

    /**
     * min is applied last, so when min exceeds max the result is min: clamp(5, 10, 3) = 10.
     * Callers that might pass crossed bounds wrap max in Math.max first.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same result as Math.floorMod for a positive mod: -5 with mod 20 gives 15.
     */
    private static int floorMod(int value, int mod) {
        int result = value % mod;
        return result < 0 ? result + mod : result;
    }

    /**
     * Depth-first and pre-order: a parent is added before its children, so the list follows tree
     * order until the callers re-sort it by position.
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
     * Exact match after bracket stripping, trimming and lower-casing, so "[Exit]" and "Cancel"
     * qualify but "Go back" does not.
     */
    private static boolean isBackLikeLabel(String label) {
        String normalized = normalizeButtonLabel(label).toLowerCase(Locale.ROOT).trim();
        return normalized.equals("отмена")
                || normalized.equals("назад")
                || normalized.equals("выйти")
                || normalized.equals("закрыть")
                || normalized.equals("cancel")
                || normalized.equals("back")
                || normalized.equals("exit")
                || normalized.equals("close");
    }

    /**
     * Edges are given as two corners, with width and height derived from them; the margin
     * panelBounds used travels along with the rectangle.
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
}
