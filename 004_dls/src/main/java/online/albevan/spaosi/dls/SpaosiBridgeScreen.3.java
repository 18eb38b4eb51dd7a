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
    @Environment(EnvType.CLIENT)
    private record ButtonRect(int x1, int y1, int x2, int y2, BridgeButton button) {
        boolean contains(double x, double y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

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
    @Environment(EnvType.CLIENT)
    private record EmcCategory(String id, String title, String description, List<BridgeButton> buttons) {
    }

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

    private final List<ButtonRect> buttonRects = new ArrayList<>();
    private int buttonScrollOffset;

    private void renderEmcCategoryPage(
            class_332 context,
            class_327 tr,
            int mouseX,
            int mouseY,
            DialogStyle style,
            int x,
            int y,
            int w,
            int visibleH,
            EmcCategory category,
            boolean wide
    ) {
        int headerH = wide ? 78 : 76;
        int buttonGap = wide ? 10 : 8;
        int buttonH = wide ? 31 : 28;
        int columns = wide && w >= 720 ? 3 : w >= 430 ? 2 : 1;
        // Gaps sit only between columns, so a wide page with w = 730 and 3 columns gets (730 - 20)
        // / 3 = 236 px per button. Integer division can leave a few pixels unused on the right.
        int buttonW = columns == 1 ? w : (w - buttonGap * (columns - 1)) / columns;
        // Ceiling division: 7 buttons in 3 columns give (7 + 2) / 3 = 3 rows, the last one holding
        // a single button.
        int rows = (category.buttons().size() + Math.max(1, columns) - 1) / Math.max(1, columns);
        int totalH = headerH + rows * buttonH + Math.max(0, rows - 1) * buttonGap;
        // The offset counts 32 px steps, not pixels. Clamping here keeps it valid after the page
        // shrinks or the window is resized.
        buttonScrollOffset = SpaosiDialogSkin.clamp(buttonScrollOffset, 0, emcMainScrollMax(totalH, visibleH, 32));

        int scroll = Math.max(0, buttonScrollOffset) * 32;
        int cursor = y - scroll;
        int clipBottom = y + visibleH;

        BridgeButton back = virtualButton(
                emcText("← Все разделы", "← All sections"),
                "__emc_overview",
                "ghost",
                0xC8C8C8
        );

        // The header is drawn only when it fits entirely inside the visible band. Once scrolled
        // partly out, it disappears instead of being clipped.
        if (cursor >= y && cursor + headerH <= clipBottom) {
            int backW = Math.min(150, Math.max(120, w / 4));
            drawBridgeButton(context, tr, back, x, cursor, x + backW, cursor + 25, mouseX, mouseY);
            drawEmcCategoryIntro(context, tr, category, x, cursor + 32, x + w, cursor + headerH - 6, style);
        }
        cursor += headerH;

        for (int i = 0; i < category.buttons().size(); i++) {
            BridgeButton button = category.buttons().get(i);
            int col = i % columns;
            int row = i / columns;
            int bx1 = x + col * (buttonW + buttonGap);
            int by1 = cursor + row * (buttonH + buttonGap);
            int bx2 = bx1 + buttonW;
            int by2 = by1 + buttonH;
            // Buttons that are even partly outside the band are skipped, so nothing is drawn over
            // the area above or below the page.
            if (by1 < y || by2 > clipBottom) {
                continue;
            }
            drawBridgeButton(context, tr, button, bx1, by1, bx2, by2, mouseX, mouseY);
        }
    }

    private int emcMainScrollMax(int totalH, int visibleH, int stepPx) {
        int step = Math.max(1, stepPx);
        // The number of 32 px steps needed to reveal the overflow: totalH = 300 and visibleH = 200
        // give ceil(100 / 32) = 4. Content that fits gives 0.
        return Math.max(0, (int) Math.ceil((double) Math.max(0, totalH - visibleH) / (double) step));
    }

    private String cleanMainBody(String raw) {
        if (raw == null) {
            return "";
        }
        // Line breaks become spaces and whitespace runs collapse to one space, so the body renders
        // as a single flowing paragraph.
        String clean = raw.replace("\r", " ").replace("\n", " ").trim();
        clean = clean.replaceAll("\\s+", " ");
        String lower = clean.toLowerCase(Locale.ROOT);
        // Only a body that opens with this prefix is trimmed, and only when the marker is present.
        // The text before the marker is dropped and the marker itself is kept.
        if (lower.startsWith("облик:")) {
            int marker = clean.indexOf("Главное меню EMC");
            if (marker >= 0) {
                clean = clean.substring(marker).trim();
            }
        }
        return clean;
    }

    /**
     * The call order sets the quick-button order. Each call adds at most one button, and the list
     * never exceeds 4.
     */
    private List<BridgeButton> quickMainButtons() {
        List<BridgeButton> quick = new ArrayList<>();
        addQuickButtonByAction(quick, "spaosi_core:emc_menu_teleport", "телепорт", "teleport");
        addQuickButtonByAction(quick, "task_board", "доска заданий", "task board");
        addQuickButtonByAction(quick, "spaosi_core:emc_menu_vote", "голосование", "voting");
        addQuickButtonByAction(quick, "spaosi_core:emc_action_tool", "инструменты", "tools");
        return quick;
    }

    /**
     * Takes the first dialog button whose action contains the needle, or whose whole label equals
     * one of the labels. Labels are compared lower-cased with 'ё' folded to 'е'. Locked buttons,
     * footer buttons and buttons already picked are skipped, so one button never fills two slots.
     */
    private void addQuickButtonByAction(List<BridgeButton> result, String actionNeedle, String ruLabel, String enLabel) {
        if (result.size() >= 4) {
            return;
        }
        String actionKey = actionNeedle == null ? "" : actionNeedle.toLowerCase(Locale.ROOT);
        String ru = ruLabel == null ? "" : ruLabel.toLowerCase(Locale.ROOT).replace('ё', 'е');
        String en = enLabel == null ? "" : enLabel.toLowerCase(Locale.ROOT);
        for (BridgeButton button : dialog.buttons) {
            if (button == null || isLockedButton(button) || isMainFooterButton(button) || result.contains(button)) {
                continue;
            }
            String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
            String label = button.label == null ? "" : button.label.toLowerCase(Locale.ROOT).replace('ё', 'е');
            boolean actionMatch = !actionKey.isBlank() && action.contains(actionKey);
            boolean exactLabelMatch = (!ru.isBlank() && label.equals(ru)) || (!en.isBlank() && label.equals(en));
            if (actionMatch || exactLabelMatch) {
                result.add(button);
                return;
            }
        }
    }

    private void renderEmcFooter(
            class_332 context,
            class_327 tr,
            int mouseX,
            int mouseY,
            DialogStyle style,
            int x,
            int y,
            int w,
            boolean wide
    ) {
        // The report button sits on the left and the language button on the right. Each is capped
        // at half the width minus 8, so the two never overlap.
        BridgeButton report = mainReportButton();
        BridgeButton language = mainLanguageButton();
        int h = 27;
        if (report != null) {
            int bw = Math.min(w / 2 - 8, wide ? 132 : 112);
            // A fresh button is drawn so the label can be replaced without changing the dialog's
            // own button. The action, hint and url are carried over, and a color of 0 falls back
            // to a default.
            BridgeButton display = virtualButton(
                    "✉ " + emcText("Админ", "Admin"),
                    report.action,
                    "secondary",
                    report.color == 0 ? 0xAEFFC1 : report.color
            );
            display.hint = report.hint;
            display.url = report.url;
            drawBridgeButton(context, tr, display, x, y, x + bw, y + h, mouseX, mouseY);
        }
        if (language != null) {
            int bw = Math.min(w / 2 - 8, wide ? 132 : 112);
            BridgeButton display = virtualButton(
                    language.label == null || language.label.isBlank() ? emcText("English", "Русский") : language.label,
                    language.action,
                    "secondary",
                    language.color == 0 ? 0xA7F3FF : language.color
            );
            display.hint = language.hint;
            display.url = language.url;
            drawBridgeButton(context, tr, display, x + w - bw, y, x + w, y + h, mouseX, mouseY);
        }
    }

    private BridgeButton mainReportButton() {
        for (BridgeButton button : dialog.buttons) {
            if (isReportButton(button)) {
                return button;
            }
        }
        return null;
    }

    private BridgeButton mainLanguageButton() {
        for (BridgeButton button : dialog.buttons) {
            if (isLanguageButton(button)) {
                return button;
            }
        }
        return null;
    }

    private boolean isMainFooterButton(BridgeButton button) {
        return isLanguageButton(button) || isReportButton(button);
    }

    private boolean isLanguageButton(BridgeButton button) {
        if (button == null) {
            return false;
        }
        String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
        String label = button.label == null ? "" : button.label.trim().toLowerCase(Locale.ROOT);
        // Labels are trimmed and lower-cased, so "English" and "Русский" match regardless of case
        // or padding.
        return action.contains("language_toggle")
                || label.equals("english")
                || label.equals("русский");
    }

    private boolean isReportButton(BridgeButton button) {
        if (button == null) {
            return false;
        }
        String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
        String label = button.label == null ? "" : button.label.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        return action.contains("spao_message") || label.equals("админ") || label.equals("admin");
    }

    /**
     * Two signals mean English: a title containing "menu" but not "меню", or a button labelled
     * "Русский", which is the toggle offering Russian. This check runs again on every emcText
     * call.
     */
    private boolean emcEnglish() {
        String title = dialog != null && dialog.title != null ? dialog.title.toLowerCase(Locale.ROOT) : "";
        if (title.contains("menu") && !title.contains("меню")) {
            return true;
        }
        for (BridgeButton button : dialog.buttons) {
            String label = button != null && button.label != null ? button.label.trim() : "";
            if (label.equals("Русский")) {
                return true;
            }
        }
        return false;
    }

    private String emcText(String ru, String en) {
        return emcEnglish() ? en : ru;
    }

    private void drawEmcSectionTitle(class_332 context, class_327 tr, String title, String subtitle, int x, int y, int w, DialogStyle style) {
        context.method_51439(tr, class_2561.method_43470(title), x, y, style.textMain(), false);
        // The subtitle is shown only when there is room (w >= 260). Its start is capped at 88 px
        // from x, so it can overlap a long title.
        if (subtitle != null && !subtitle.isBlank() && w >= 260) {
            context.method_51439(tr, class_2561.method_43470(SpaosiDialogSkin.ellipsize(tr, subtitle, w - 120)), x + Math.min(88, tr.method_1727(title) + 14), y, style.textMuted(), false);
        }
    }

    private void drawEmcCategoryCard(class_332 context, class_327 tr, EmcCategory category, int x1, int y1, int x2, int y2, int mouseX, int mouseY, DialogStyle style) {
        boolean hover = mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        int shadow = hover ? 0x1D000000 : 0x11000000;
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, shadow);
        int border = hover ? withAlpha(style.accent(), 185) : withAlpha(style.border(), 92);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, hover ? 0xFFFFFFFF : style.cardTop(), hover ? 0xFFFFF3F8 : style.cardBottom());
        int textX = x1 + 13;
        int textY = y1 + 10;
        context.method_51439(tr, class_2561.method_43470(category.title()), textX, textY, style.textMain(), false);
        List<String> lines = wrap(tr, category.description(), Math.max(40, x2 - textX - 18));
        int descY = textY + 16;
        // A second description line is shown only on cards at least 74 px tall.
        int maxDescLines = y2 - y1 >= 74 ? 2 : 1;
        for (int i = 0; i < Math.min(maxDescLines, lines.size()); i++) {
            context.method_51439(tr, class_2561.method_43470(lines.get(i)), textX, descY, style.textMuted(), false);
            descY += 11;
        }
        String open = emcText("Открыть", "Open");
        int openW = tr.method_1727(open) + 18;
        int openH = 18;
        int openX1 = x2 - openW - 10;
        int openY1 = y2 - openH - 9;
        int openX2 = x2 - 10;
        int openY2 = openY1 + openH;
        context.method_25294(openX1 - 1, openY1 - 1, openX2 + 1, openY2 + 1, withAlpha(style.accent(), hover ? 190 : 145));
        context.method_25294(openX1, openY1, openX2, openY2, withAlpha(style.accent(), hover ? 245 : 215));
        context.method_51439(tr, class_2561.method_43470(open), openX1 + 9, openY1 + 5, 0xFFFFFFFF, false);
        // The whole card is registered as one hit area with the action "__emc_category:<id>". The
        // "Open" pill is visual only.
        buttonRects.add(new ButtonRect(x1, y1, x2, y2, virtualButton(category.title(), "__emc_category:" + category.id(), "secondary", 0xE1CBD7)));
    }

    private void drawEmcCategoryIntro(class_332 context, class_327 tr, EmcCategory category, int x1, int y1, int x2, int y2, DialogStyle style) {
        drawUnifiedMessageCard(context, x1, y1, x2, y2, style);
        int tx = x1 + 14;
        int ty = y1 + 10;
        context.method_51439(tr, class_2561.method_43470(category.title()), tx, ty, style.textMain(), false);
        List<String> lines = wrap(tr, category.description(), Math.max(40, x2 - x1 - 28));
        int lineY = ty + 16;
        // At least one description line is always drawn, at 11 px per line, even if it overflows
        // the card.
        int maxLines = Math.max(1, (y2 - lineY - 6) / 11);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            context.method_51439(tr, class_2561.method_43470(lines.get(i)), tx, lineY, style.textMuted(), false);
            lineY += 11;
        }
    }

    private BridgeButton virtualButton(String label, String action, String kind, int color) {
        BridgeButton button = new BridgeButton();
        button.label = label;
        button.action = action;
        button.kind = kind;
        button.color = color;
        return button;
    }

    /**
     * The id is trimmed and matched exactly, so case matters. An empty category counts as not
     * found, and callers get null.
     */
    private EmcCategory findEmcCategory(List<EmcCategory> categories, String id) {
        String clean = id == null ? "" : id.trim();
        for (EmcCategory category : categories) {
            if (category != null && category.id().equals(clean) && !category.buttons().isEmpty()) {
                return category;
            }
        }
        return null;
    }

    /**
     * Always returns the same four categories in a fixed order, even when some of them have no
     * buttons. Footer buttons are never placed in any of them.
     */
    private List<EmcCategory> emcCategories() {
        List<BridgeButton> personal = new ArrayList<>();
        List<BridgeButton> social = new ArrayList<>();
        List<BridgeButton> powers = new ArrayList<>();
        List<BridgeButton> admin = new ArrayList<>();

        for (BridgeButton button : dialog.buttons) {
            if (isMainFooterButton(button)) {
                // Language and report live at the very bottom of the main screen instead of in a category folder.
                continue;
            }
            String group = mainButtonGroup(button);
            switch (group) {
                case "social" -> social.add(button);
                case "powers" -> powers.add(button);
                case "admin" -> admin.add(button);
                // Any group name not listed, including whatever normalizeMainCategory returns,
                // lands in "personal".
                default -> personal.add(button);
            }
        }

        List<EmcCategory> result = new ArrayList<>();
        result.add(new EmcCategory(
                "personal",
                emcText("Личное", "Personal"),
                emcText(
                        "Паспорт, домовая печать, скин, броня, плакаты, рюкзак, предметы и телепорт.",
                        "Passport, home seal, skin, armor, posters, backpack, items, and teleport."
                ),
                personal
        ));
        result.add(new EmcCategory(
                "social",
                emcText("Социальное", "Social"),
                emcText(
                        "Государство, голосования, задания, фракция, нелегалы и площадь портала.",
                        "State, voting, tasks, faction, illegal players, and portal square."
                ),
                social
        ));
        result.add(new EmcCategory(
                "powers",
                emcText("Силы", "Powers"),
                emcText(
                        "Инструменты, способности и особые действия персонажа.",
                        "Tools, abilities, and special character actions."
                ),
                powers
        ));
        result.add(new EmcCategory(
                "admin",
                emcText("Админка", "Admin panel"),
                emcText(
                        "Служебные действия: игроки, мир, диагностика и управление сервером.",
                        "Staff tools: players, world, diagnostics, and server control."
                ),
                admin
        ));
        return result;
    }

    /**
     * Precedence runs action, then text, then the button's own category field, then "personal". An
     * explicit category only applies when neither heuristic matches.
     */
    private String mainButtonGroup(BridgeButton button) {
        if (isMainFooterButton(button)) {
            // Явный lock для языка/админки: даже поле category не вернёт их в список категорий,
            // а нижняя панель останется единственным местом для этих кнопок.
            return "footer";
        }
        String actionGroup = mainButtonGroupByAction(button == null ? "" : button.action);
        if (!actionGroup.isBlank()) {
            return actionGroup;
        }
        String textGroup = mainButtonGroupByText(button);
        if (!textGroup.isBlank()) {
            return textGroup;
        }
        String explicit = normalizeMainCategory(button == null ? "" : button.category);
        if (!explicit.isBlank()) {
            return explicit;
        }
        return "personal";
    }

    /**
     * Matching is by substring and the first group wins, so the order of these blocks decides
     * conflicts. An action containing both "task_board" and "ability" is "social". Broad needles
     * such as "lag" or "private" also match longer action names.
     */
    private String mainButtonGroupByAction(String rawAction) {
        String action = rawAction == null ? "" : rawAction.trim().toLowerCase(Locale.ROOT);
        if (action.contains("emc_action_gos")
                || action.contains("emc_menu_vote")
                || action.contains("task_board")
                || action.contains("emc_menu_waiting_portal")
                || action.contains("emc_action_eject_illegals")
                || action.contains("police")
                || action.contains("wanted")) {
            return "social";
        }
        if (action.contains("emc_action_tool")
                || action.contains("emc_menu_close_ability")
                || action.contains("gift")
                || action.contains("ability")) {
            return "powers";
        }
        if (action.contains("emc_menu_admin")
                || action.contains("diag")
                || action.contains("lag")
                || action.contains("restart")
                || action.contains("clientmod")
                || action.contains("private")) {
            return "admin";
        }
        return "";
    }

}
