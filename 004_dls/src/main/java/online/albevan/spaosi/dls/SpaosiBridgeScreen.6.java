package online.albevan.spaosi.dls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgeScreen extends class_437 {

    private BridgeDialog dialog;

    private final List<ButtonRect> buttonRects = new ArrayList<>();

    private CloseRect closeRect;

    /**
     * A frame counter that drives the caret blink, the pulse and the spark drift.
     */
    private int ticks;

    @Environment(EnvType.CLIENT)
    private record CloseRect(int x1, int y1, int x2, int y2) {
        /**
         * Edges are inclusive on all sides.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        }
    }

    /**
     * The halo is filled first and the gradient second, so only the uncovered outer ring stays
     * visible as a border.
     */
    private void drawUnifiedMessageCard(class_332 context, int x1, int y1, int x2, int y2, DialogStyle style) {
        if (isSecretTemplate(style)) {
            context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, withAlpha(style.border(), 62));
            context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, withAlpha(style.accent(), 42));
            SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, style.cardTop(), style.cardBottom());
            return;
        }
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, withAlpha(style.accent(), 84));
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, style.cardTop(), style.cardBottom());
    }

    /**
     * Keeps the end of the value and prefixes "...", dropping leading chars until it fits. If even
     * "..." alone is wider than maxWidth, the loop empties the tail and returns just "...". A null
     * renderer returns the text untrimmed.
     */
    private String inputTextTail(class_327 tr, String value, int maxWidth) {
        String safe = value == null ? "" : value;
        if (tr == null || tr.method_1727(safe) <= maxWidth) return safe;
        String prefix = "...";
        String tail = safe;
        while (!tail.isEmpty() && tr.method_1727(prefix + tail) > maxWidth) tail = tail.substring(1);
        return prefix + tail;
    }

    /**
     * Like inputTextTail but without the ellipsis. It trims from the front so the caret at the end
     * is never cut off.
     */
    private String inputTextViewport(class_327 tr, String value, int maxWidth, boolean selected) {
        String shown = value == null ? "" : value;
        // Blinking caret while the field is selected
        if (selected && (ticks / 12) % 2 == 0) shown += "_";
        if (tr == null || tr.method_1727(shown) <= maxWidth) return shown;
        String tail = shown;
        while (!tail.isEmpty() && tr.method_1727(tail) > maxWidth) tail = tail.substring(1);
        return tail;
    }

    /**
     * The label sits 13 px above the field. Label and text widths are floored at 40 and 20 px so
     * tiny fields still show something.
     */
    private void drawUnifiedInput(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, String label, String value, boolean selected, DialogStyle style) {
        String safeLabel = SpaosiDialogSkin.ellipsize(tr, label == null ? "" : label, Math.max(40, x2 - x1 - 10));
        int labelY = y1 - 13;
        String shown = inputTextViewport(tr, value == null ? "" : value, Math.max(20, x2 - x1 - 18), selected);

        if (isSecretTemplate(style)) {
            context.method_51439(tr, class_2561.method_43470(safeLabel), x1 + 2, labelY + 1, style.textMuted(), false);
            int border = selected ? style.accent() : style.border();
            context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, selected ? withAlpha(style.accent(), 58) : 0x20000000);
            context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
            SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, selected ? -15262942 : -16052975, selected ? -15921130 : -16447991);
            context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, withAlpha(style.accent(), selected ? 76 : 38));
            // Centres a 9 px text line vertically, but never less than 5 px from the top.
            context.method_51439(tr, class_2561.method_43470(shown), x1 + 8, y1 + Math.max(5, (y2 - y1 - 9) / 2), style.textMain(), false);
            return;
        }

        int labelW = tr.method_1727(safeLabel) + 10;
        context.method_25294(x1, labelY - 1, x1 + labelW, labelY + 10, -268436996);
        context.method_51439(tr, class_2561.method_43470(safeLabel), x1 + 5, labelY + 1, style.textMain(), false);

        int border = selected ? style.accent() : -2308654;
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, selected ? withAlpha(style.accent(), 44) : 0x12000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, 0xFFFFFFFF, -2310);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, -1828716545);
        context.method_51439(tr, class_2561.method_43470(shown), x1 + 8, y1 + Math.max(5, (y2 - y1 - 9) / 2), style.textMain(), false);
    }

    private void drawUnifiedCloseButton(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, boolean hovered, DialogStyle style) {
        int top = hovered ? 0xFFFFFFFF : -1284;
        int bottom = hovered ? -4619 : -3080;
        int border = hovered ? style.accent() : -2572082;
        if (isSecretTemplate(style)) {
            top = hovered ? -12965325 : -13885401;
            bottom = hovered ? -14543075 : -15200235;
            border = hovered ? style.accent() : style.border();
        }
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x14000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, top, bottom);
        // Vertical centring assumes a 9 px line, plus 1 px. Very short buttons still get at least
        // a 2 px offset.
        int textY = y1 + Math.max(1, (y2 - y1 - 9) / 2) + 1;
        drawTextCentered(context, tr, "\u00d7", (x1 + x2) / 2, textY, style.textMain());
    }

    private void drawUnifiedBackButton(class_332 context, class_327 tr, int x1, int y1, int x2, int y2, boolean hovered, DialogStyle style) {
        int top = hovered ? 0xFFFFFFFF : -1284;
        int bottom = hovered ? -4619 : -2824;
        int border = hovered ? style.accent() : -2572082;
        if (isSecretTemplate(style)) {
            top = hovered ? -13096654 : -13951193;
            bottom = hovered ? -14608869 : -15200236;
            border = hovered ? style.accent() : style.border();
        }
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x12000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, top, bottom);
        int textY = y1 + Math.max(1, (y2 - y1 - 9) / 2) + 1;
        drawTextCentered(context, tr, "\u041d\u0430\u0437\u0430\u0434", (x1 + x2) / 2, textY, style.textMain());
    }

    /**
     * A blank back action counts the same as a missing one.
     */
    private boolean shouldShowBackButton() {
        return dialog.backAction != null && !dialog.backAction.isBlank();
    }

    private void drawUnifiedButton(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, int mouseX, int mouseY, DialogStyle style) {
        boolean hover = mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        // A locked button is always drawn as "ghost" and never active. Otherwise it is active only
        // with a non-blank action or url.
        boolean locked = isLockedButton(button);
        boolean active = !locked && ((button.action != null && !button.action.isBlank()) || (button.url != null && !button.url.isBlank()));
        // An explicit kind wins, compared case-insensitively. A blank kind falls back to
        // classifying the label.
        String kind = locked ? "ghost" : button.kind == null || button.kind.isBlank() ? classifyBridgeButton(button) : button.kind.toLowerCase(Locale.ROOT);

        // The secret-template branch uses its own palette and returns early. Both branches record
        // the same hit rectangle.
        if (isSecretTemplate(style)) {
            int accent = switch (kind) {
                case "primary" -> style.accent();
                case "danger" -> -3646360;
                case "ghost" -> style.border();
                default -> -7572909;
            };
            int border = active ? (hover ? accent : withAlpha(accent, 190)) : -12964830;
            int fillTop = active ? (hover ? -13359311 : style.buttonTop()) : -14542304;
            int fillBottom = active ? (hover ? -14739940 : style.buttonBottom()) : -15396843;

            context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x14000000);
            context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
            SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, fillTop, fillBottom);
            context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, hover ? withAlpha(style.accent(), 70) : withAlpha(style.accent(), 38));
            if (kind.equals("primary") && active) {
                context.method_25294(x1 + 2, y2 - 3, x2 - 2, y2 - 2, withAlpha(style.accent(), hover ? 140 : 92));
            }

            String label = displayButtonLabel(button.label);
            // The lock glyph is removed from the label and drawn separately at the right edge, so
            // it never appears twice.
            if (locked) label = label.replace("\ud83d\udd12", "").trim();
            String safeLabel = SpaosiDialogSkin.ellipsize(tr, label, Math.max(24, x2 - x1 - 14));
            int textColor = active ? style.textMain() : -7437966;
            int textY = y1 + Math.max(1, (y2 - y1 - 9) / 2) + 1;
            drawTextCentered(context, tr, safeLabel, (x1 + x2) / 2, textY, textColor);
            if (locked) {
                context.method_51433(tr, "\ud83d\udd12", x2 - 21, y1 + 7, style.textMuted(), false);
            }
            // The rectangle is recorded whether the button is active, locked or hovered.
            buttonRects.add(new ButtonRect(x1, y1, x2, y2, button));
            return;
        }

        int accent = switch (kind) {
            case "primary" -> -1066800;
            case "danger" -> -1399112;
            case "ghost" -> -2504750;
            default -> -1979433;
        };
        int border = active ? (hover ? accent : -2571312) : -3294266;
        int fillTop = active ? (hover ? 0xFFFFFFFF : style.buttonTop()) : -791311;
        int fillBottom = active ? (hover ? -3593 : style.buttonBottom()) : -1450523;

        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x10000000);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, fillTop, fillBottom);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, hover ? -1459617793 : 1761607679);
        if (kind.equals("primary") && active) {
            context.method_25294(x1 + 1, y2 - 3, x2 - 1, y2 - 1, hover ? 1626323152 : 921680080);
        }

        String label = displayButtonLabel(button.label);
        if (locked) label = label.replace("\ud83d\udd12", "").trim();
        String safeLabel = SpaosiDialogSkin.ellipsize(tr, label, Math.max(24, x2 - x1 - 14));
        int textColor = active ? style.textMain() : -6321770;
        int textY = y1 + Math.max(1, (y2 - y1 - 9) / 2) + 1;
        drawTextCentered(context, tr, safeLabel, (x1 + x2) / 2, textY, textColor);
        if (locked) {
            context.method_51433(tr, "\ud83d\udd12", x2 - 21, y1 + 7, style.textMuted(), false);
        }
        buttonRects.add(new ButtonRect(x1, y1, x2, y2, button));
    }

    /**
     * The groups are checked in order danger, ghost, primary, so a label matching several lists
     * takes the first. A null button or label falls through to "secondary".
     */
    private String classifyBridgeButton(BridgeButton button) {
        String label = button == null || button.label == null ? "" : button.label.toLowerCase(Locale.ROOT);
        if (label.contains("\u0443\u0434\u0430\u043b")
                || label.contains("\u0441\u043d\u0435\u0441\u0442\u0438")
                || label.contains("\u0438\u0441\u043a\u043b\u044e\u0447")
                || label.contains("\u0437\u0430\u043f\u0440\u0435\u0442")
                || label.contains("\u043b\u0438\u0448")
                || label.contains("\u0440\u0430\u0441\u0444\u043e\u0440\u043c")) {
            return "danger";
        }
        if (label.contains("\u043d\u0435\u0442")
                || label.contains("\u043e\u0442\u043c\u0435\u043d\u0430")
                || label.contains("\u043d\u0430\u0437\u0430\u0434")
                || label.contains("\u043f\u0440\u043e\u0442\u0438\u0432")
                || label.contains("\u043f\u043e\u0437\u0436\u0435")
                || label.contains("\u0437\u0430\u043a\u0440\u044b\u0442\u044c")) {
            return "ghost";
        }
        if (label.contains("\u0434\u0430")
                || label.contains("\u0441\u043e\u0437\u0434\u0430\u0442\u044c")
                || label.contains("\u0434\u0430\u043b\u044c\u0448\u0435")
                || label.contains("\u043f\u0440\u0438\u043d\u044f\u0442\u044c")
                || label.contains("\u043f\u043e\u043d\u044f\u0442\u043d\u043e")
                || label.contains("\u043e\u0442\u043f\u0440\u0430\u0432")
                || label.contains("\u0437\u0430")) {
            return "primary";
        }
        return "secondary";
    }

    /**
     * Uses integer half-width, so odd-width text sits half a pixel left of centre.
     */
    private void drawTextCentered(class_332 context, class_327 tr, String text, int centerX, int y, int color) {
        String safe = text == null ? "" : text;
        int x = centerX - tr.method_1727(safe) / 2;
        context.method_51433(tr, safe, x, y, color, false);
    }

    private void drawTextLeft(class_332 context, class_327 tr, String text, int x, int y, int color) {
        String safe = text == null ? "" : text;
        context.method_51433(tr, safe, x, y, color, false);
    }

    /**
     * Replaces the top byte of an ARGB colour; only the low 8 bits of alpha count. For example,
     * withAlpha(0xFF112233, 0x40) gives 0x40112233, and an alpha of 256 becomes 0.
     */
    private int withAlpha(int argb, int alpha) {
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    private void renderHomelanderGiftDialog(class_332 context, class_327 tr, int mouseX, int mouseY) {
        SpaosiDialogSkin.fillVerticalGradient(context, 0, 0, field_22789, field_22790, -318634222, -250609148);

        // Width is clamped to 330..520 px. A 400 px screen gives 344, and a 1000 px screen gives
        // 520.
        int w = Math.min(520, Math.max(330, field_22789 - 56));
        // The inner clamp prefers 276..370 px, but the outer cap of screen height minus 34 wins.
        // For a 300 px screen: min(370, 258) = 258, raised to 276, then capped to 266.
        int h = Math.min(field_22790 - 34, Math.max(276, Math.min(370, field_22790 - 42)));
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        // The alpha swings between about 6 and 38 as ticks advance.
        int pulse = (int) (Math.sin(ticks * 0.12) * 16 + 22);
        context.method_25294(x1 - 12, y1 - 12, x2 + 12, y2 + 12, (pulse << 24) | 0x241218);
        context.method_25294(x1 - 6, y1 - 6, x2 + 6, y2 + 6, -1072946870);
        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, -677044706);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, -200731866, -199621368);
        context.method_25294(x1 + 7, y1 + 7, x2 - 7, y1 + 9, -940392114);
        context.method_25294(x1 + 7, y2 - 9, x2 - 7, y2 - 7, -1213915618);

        // Drifting sparks across the panel
        for (int i = 0; i < 12; i++) {
            // Math.max(1, ...) keeps the modulus non-zero when the panel is narrower than the
            // margins.
            int ox = (i * 47 + ticks * 2) % Math.max(1, w - 20);
            int yy = y1 + 20 + (i * 31 + ticks) % Math.max(1, h - 44);
            context.method_25294(x1 + 10 + ox, yy, x1 + 15 + ox, yy + 1, i % 2 == 0 ? 2013211167 : 1727185230);
        }

        if (dialog.canClose) {
            int closeSize = 20;
            int cx1 = x2 - closeSize - 14;
            int cy1 = y1 + 13;
            int cx2 = cx1 + closeSize;
            int cy2 = cy1 + closeSize;
            boolean hover = mouseX >= cx1 && mouseX <= cx2 && mouseY >= cy1 && mouseY <= cy2;
            context.method_25294(cx1 - 1, cy1 - 1, cx2 + 1, cy2 + 1, hover ? -54753 : -1712144050);
            context.method_25294(cx1, cy1, cx2, cy2, hover ? -13496295 : -15656399);
            context.method_51433(tr, "\u00d7", cx1 + 7, cy1 + 5, -5976, false);
            // The close rectangle is only assigned while the dialog can be closed.
            closeRect = new CloseRect(cx1, cy1, cx2, cy2);
        }

        int headerY = y1 + 30;
        context.method_27534(tr, class_2561.method_43470("Vought power protocol"), field_22789 / 2, headerY, -868018);
        String title = dialog.title == null || dialog.title.isBlank() ? "\u041d\u0430\u0441\u043b\u0435\u0434\u0438\u0435 \u0425\u043e\u0443\u043c\u043b\u0435\u043d\u0434\u0430\u0440\u0430" : dialog.title;
        context.method_27534(tr, class_2561.method_43470(SpaosiDialogSkin.ellipsize(tr, title, w - 110)), field_22789 / 2, headerY + 20, -3912);

        context.method_25294(x1 + 58, headerY + 38, x2 - 58, headerY + 39, -1208827570);
        context.method_25294(x1 + 92, headerY + 42, x2 - 92, headerY + 43, 1722097182);

        int bodyX1 = x1 + 34;
        int bodyX2 = x2 - 34;
        int bodyY1 = headerY + 58;
        int bodyY2 = y2 - 82;
        context.method_25294(bodyX1 - 2, bodyY1 - 2, bodyX2 + 2, bodyY2 + 2, -1494040242);
        SpaosiDialogSkin.fillVerticalGradient(context, bodyX1, bodyY1, bodyX2, bodyY2, -1223682519, -1224014063);

        List<String> lines = wrap(tr, dialog.body, Math.max(100, bodyX2 - bodyX1 - 30));
        // Each body line is 12 px high, and at least one line is always drawn.
        int maxLines = Math.max(1, (bodyY2 - bodyY1 - 22) / 12);
        int lineY = bodyY1 + 12;
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            String line = lines.get(i);
            // When text overflows, the last visible line is ellipsized with " ..." appended.
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = SpaosiDialogSkin.ellipsize(tr, line + " ...", bodyX2 - bodyX1 - 30);
            }
            // Lines containing the marker word get the highlight colour.
            int color = line.toLowerCase(Locale.ROOT).contains("\u0441\u0438\u043b\u0430") ? -5976 : -1511945;
            context.method_51439(tr, class_2561.method_43470(line), bodyX1 + 15, lineY, color, false);
            lineY += 12;
        }

        // Count is floored at 1 only for the width maths. An empty button list draws nothing.
        int count = Math.max(1, dialog.buttons.size());
        int gap = 10;
        int bw = Math.min(250, w - 92);
        int bh = 32;
        int startY = y2 - 58;
        // Buttons are laid side by side with a 10 px gap. Two 250 px buttons need 510 px.
        int totalW = count == 1 ? bw : bw * count + gap * (count - 1);
        int startX = field_22789 / 2 - totalW / 2;
        for (int i = 0; i < dialog.buttons.size(); i++) {
            BridgeButton button = dialog.buttons.get(i);
            // A single button is centred directly on the screen.
            int bx1 = count == 1 ? field_22789 / 2 - bw / 2 : startX + i * (bw + gap);
            int by1 = startY;
            int bx2 = bx1 + bw;
            int by2 = by1 + bh;
            boolean hover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by1 && mouseY <= by2;
            drawHomelanderButton(context, tr, button, bx1, by1, bx2, by2, hover);
            // The rectangle is recorded after drawing so clicks map to the same bounds that were
            // painted.
            buttonRects.add(new ButtonRect(bx1, by1, bx2, by2, button));
        }
    }

    private void drawHomelanderButton(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, boolean hover) {
        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, 1644167168);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, hover ? -54753 : -868018);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, hover ? -4907233 : -15718566, hover ? -9957356 : -16313298);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 4, hover ? 2013259944 : 1442840575);
        String label = button == null || button.label == null ? "" : button.label;
        String safe = SpaosiDialogSkin.ellipsize(tr, label, Math.max(40, x2 - x1 - 18));
        context.method_27534(tr, class_2561.method_43470(safe), (x1 + x2) / 2, y1 + 11, -3912);
    }

    /**
     * Colour fields hold packed ARGB ints.
     */
    @Environment(EnvType.CLIENT)
    private record DialogStyle(
            String key,
            String badge,
            int overlayTop,
            int overlayBottom,
            int border,
            int panelTop,
            int panelBottom,
            int innerTop,
            int innerBottom,
            int accent,
            int textMain,
            int textMuted,
            int cardTop,
            int cardBottom,
            int buttonTop,
            int buttonBottom
    ) {
    }

    /**
     * Text fields default to empty strings, so they are non-null unless reassigned.
     */
    @Environment(EnvType.CLIENT)
    private static final class BridgeButton {
        String label = "";
        String hint = "";
        String description = "";
        String category = "";
        String action = "";
        String kind = "";
        int color = 0xEAEAEA;
        String url = "";
    }

    @Environment(EnvType.CLIENT)
    private record ButtonRect(int x1, int y1, int x2, int y2, BridgeButton button) {
        /**
         * Edges are inclusive, matching the hover test used when the button is drawn.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        }
    }
}
