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
    private final List<InputRect> inputRects = new ArrayList<>();
    private final List<SuggestionRect> suggestionRects = new ArrayList<>();
    private int activeInput = -1;

    // Guesses the main category of a button from its label, hint and action.
    private String mainButtonGroupByText(BridgeButton button) {
        // A null button yields "  ", which matches no keyword and falls through to "personal".
        // Replacing 'ё' with 'е' lets the keyword lists spell words with 'е' only.
        String text = ((button == null ? "" : button.label) + " " + (button == null ? "" : button.hint) + " " + (button == null ? "" : button.action)).toLowerCase(Locale.ROOT).replace('ё', 'е');
        // The checks run in order and the first match wins, so text that also holds a social or
        // powers keyword still lands in "admin".
        if (text.contains("admin panel") || text.contains("админка") || text.contains("diag") || text.contains("диаг") || text.contains("лаг") || text.contains("restart") || text.contains("рестарт") || text.contains("npdebug") || text.contains("private") || text.contains("vanish") || text.contains("observer") || text.contains("наблюд")) return "admin";
        if (text.contains("государ") || text.contains("gos") || text.contains("state") || text.contains("голос") || text.contains("vote") || text.contains("task") || text.contains("задан") || text.contains("фракц") || text.contains("полици") || text.contains("нелегал") || text.contains("illegal") || text.contains("площадь портала") || text.contains("portal square") || text.contains("wanted") || text.contains("розыск")) return "social";
        if (text.contains("tool") || text.contains("инстру") || text.contains("подар") || text.contains("сила") || text.contains("способ") || text.contains("ability")) return "powers";
        return "personal";
    }

    /**
     * Null, blank or unknown values map to "". A recognised alias maps to one of the five fixed
     * category names.
     */
    private String normalizeMainCategory(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        return switch (value) {
            case "personal", "личное", "player", "игрок", "profile", "профиль", "world", "мир", "дом", "home", "settings", "setting", "настройки", "визуал", "other", "разное", "дополнительно" -> "personal";
            case "admin", "админ", "staff" -> "admin";
            case "social", "социальное", "society", "people", "люди" -> "social";
            case "powers", "power", "силы", "сила", "способности", "способность" -> "powers";
            case "footer", "служебное" -> "footer";
            default -> "";
        };
    }

    private void drawCategoryHeader(class_332 context, class_327 tr, String title, int x1, int y, int x2, DialogStyle style) {
        String safe = title == null ? "" : title;
        context.method_51439(tr, class_2561.method_43470(safe), x1, y + 3, style.textMain(), false);
    }

    private void renderEmcDescriptionPanel(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, DialogStyle style) {
        drawUnifiedMessageCard(context, x1, y1, x2, y2, style);
        String title = button == null ? "Описание" : displayButtonLabel(button.label);
        context.method_51439(tr, class_2561.method_43470(SpaosiDialogSkin.ellipsize(tr, title, Math.max(40, x2 - x1 - 24))), x1 + 13, y1 + 13, style.textMain(), false);
        context.method_25294(x1 + 13, y1 + 28, x2 - 13, y1 + 29, withAlpha(style.accent(), 120));
        String text = buttonDescription(button);
        List<String> lines = wrap(tr, text, Math.max(40, x2 - x1 - 28));
        int lineY = y1 + 40;
        // Text starts 40px below the top with a 14px bottom margin, at 12px per line. A 120px
        // panel fits (120 - 40 - 14) / 12 = 5 lines. At least one line is always drawn, even when
        // the panel is too short.
        int maxLines = Math.max(1, (y2 - lineY - 14) / 12);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            context.method_51439(tr, class_2561.method_43470(lines.get(i)), x1 + 13, lineY, style.textMuted(), false);
            lineY += 12;
        }
    }

    private void renderSmallButtonTooltip(class_332 context, class_327 tr, BridgeButton button, int mouseX, int mouseY, DialogStyle style) {
        if (button == null) return;
        String text = buttonDescription(button);
        if (text.isBlank()) return;
        // The width is the text width plus 24px of padding, kept between 150 and min(310, screen
        // width - 28).
        int w = SpaosiDialogSkin.clamp(tr.method_1727(text) + 24, 150, Math.min(310, field_22789 - 28));
        List<String> lines = wrap(tr, text, w - 20);
        // The height is kept between 34 and 92px. Three lines give 3 * 12 + 22 = 58. At 92px, (92
        // - 18) / 12 = 6 lines are drawn at most.
        int h = Math.min(92, Math.max(34, lines.size() * 12 + 22));
        // The box opens 14px right of and below the cursor and is kept 10px inside the screen.
        // Math.max keeps the upper bound from dropping below 10 on a very narrow screen.
        int x1 = SpaosiDialogSkin.clamp(mouseX + 14, 10, Math.max(10, field_22789 - w - 10));
        int y1 = SpaosiDialogSkin.clamp(mouseY + 14, 10, Math.max(10, field_22790 - h - 10));
        int x2 = x1 + w;
        int y2 = y1 + h;
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x24000000);
        drawUnifiedMessageCard(context, x1, y1, x2, y2, style);
        int y = y1 + 10;
        int maxLines = Math.max(1, (h - 18) / 12);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            context.method_51439(tr, class_2561.method_43470(lines.get(i)), x1 + 10, y, style.textMuted(), false);
            y += 12;
        }
    }

    private String buttonDescription(BridgeButton button) {
        // The order of precedence is the dialog body for a null button, then description, then
        // hint, then the keyword table below. Among keywords the first match wins, so the order of
        // the checks decides the text.
        if (button == null) return dialog.body == null || dialog.body.isBlank() ? "Наведи на кнопку, чтобы увидеть описание действия." : dialog.body;
        if (button.description != null && !button.description.isBlank()) return button.description;
        if (button.hint != null && !button.hint.isBlank()) return button.hint;
        String label = button.label == null ? "" : button.label.toLowerCase(Locale.ROOT).replace('ё', 'е');
        String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
        String text = label + " " + action;
        if (text.contains("дом") || text.contains("печать")) return "Домовая печать, владельцы, телепорт и защита территории.";
        if (text.contains("рюкзак") || text.contains("backpack")) return "Открыть рюкзак, надеть или снять его, посмотреть улучшения.";
        if (text.contains("голос") || text.contains("vote")) return "Открыть голосования, принять решение или посмотреть результат.";
        if (text.contains("гос") || text.contains("государ")) return "Государства, участники, казна и управление.";
        if (text.contains("инстру") || text.contains("tool")) return "Инструменты, способности и быстрые действия по роли.";
        if (text.contains("предмет") || text.contains("item")) return "Серверные предметы, рецепты и доступные меню.";
        if (text.contains("телеграм") || text.contains("telegram")) return "Привязка Telegram и игровые уведомления.";
        if (text.contains("визу") || text.contains("visual")) return "Внешний вид, броня, цвет ника и настройки интерфейса.";
        if (text.contains("задан") || text.contains("task")) return "Доска заданий и текущий прогресс.";
        if (text.contains("админ") || text.contains("admin")) return "Админские действия и управление сервером.";
        if (text.contains("тур") || text.contains("observer")) return "Невидимый тур и режим наблюдения.";
        if (text.contains("spao") || text.contains("сообщ")) return "Отправить сообщение администрации.";
        return "Открыть этот раздел EMC.";
    }

    private BridgeButton hoveredBridgeButton(int mouseX, int mouseY) {
        // When rectangles overlap, the one added to the list first wins.
        for (ButtonRect rect : buttonRects) if (rect.contains(mouseX, mouseY)) return rect.button();
        return null;
    }

    private BridgeButton firstAvailableMainButton() {
        // Null and locked buttons are skipped. The result is null when no button is usable.
        for (BridgeButton button : dialog.buttons) if (button != null && !isLockedButton(button)) return button;
        return null;
    }

    // Draws nothing.
    private void drawSoftScrollHint(class_332 context, class_327 tr, int x, int y, int w, DialogStyle style) { }

    private void renderPlayerSuggestions(class_332 context, class_327 tr, DialogStyle style, int mouseX, int mouseY) {
        // activeInput is -1 when no input is focused. The index is checked against both lists
        // because it is used to read from each.
        if (activeInput < 0 || activeInput >= dialog.inputs.size() || activeInput >= inputRects.size()) return;
        BridgeInput input = dialog.inputs.get(activeInput);
        if (!isPlayerNameInput(input)) return;
        List<String> suggestions = playerNameSuggestions(input, 5);
        if (suggestions.isEmpty()) return;
        InputRect inputRect = inputRects.get(activeInput);
        int w = Math.max(150, inputRect.x2() - inputRect.x1());
        int rowH = 18;
        int x1 = inputRect.x1();
        int y1 = inputRect.y2() + 5;
        int x2 = x1 + w;
        // Five suggestions at 18px per row give 5 * 18 + 8 = 98px of height.
        int y2 = y1 + suggestions.size() * rowH + 8;
        // Show the list above the input when it would run off the bottom of the screen.
        if (y2 > field_22790 - 10) { y1 = inputRect.y1() - suggestions.size() * rowH - 9; y2 = y1 + suggestions.size() * rowH + 8; }
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x22000000);
        drawUnifiedMessageCard(context, x1, y1, x2, y2, style);
        int y = y1 + 4;
        // The list is rebuilt on every render, so click hit-testing always matches the rows drawn
        // last.
        suggestionRects.clear();
        for (String suggestion : suggestions) {
            boolean hover = mouseX >= x1 + 4 && mouseX <= x2 - 4 && mouseY >= y && mouseY <= y + rowH;
            if (hover) context.method_25294(x1 + 4, y, x2 - 4, y + rowH, withAlpha(style.accent(), 74));
            context.method_51439(tr, class_2561.method_43470(suggestion), x1 + 10, y + 5, style.textMain(), false);
            suggestionRects.add(new SuggestionRect(x1 + 4, y, x2 - 4, y + rowH, suggestion));
            y += rowH;
        }
    }

    private boolean acceptFirstPlayerSuggestion() {
        // Returns false when nothing was applied: no focused input, not a name field, or no
        // suggestion.
        if (activeInput < 0 || activeInput >= dialog.inputs.size()) return false;
        BridgeInput input = dialog.inputs.get(activeInput);
        if (!isPlayerNameInput(input)) return false;
        List<String> suggestions = playerNameSuggestions(input, 1);
        if (suggestions.isEmpty()) return false;
        applyPlayerSuggestion(suggestions.get(0));
        return true;
    }

    private void applyPlayerSuggestion(String value) {
        if (activeInput < 0 || activeInput >= dialog.inputs.size() || value == null || value.isBlank()) return;
        BridgeInput input = dialog.inputs.get(activeInput);
        // A maxLength of zero or less is treated as 24. A longer suggestion is cut, so a
        // 20-character name with maxLength 16 keeps its first 16 characters.
        int maxLength = Math.max(1, input.maxLength <= 0 ? 24 : input.maxLength);
        input.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    private boolean isPlayerNameInput(BridgeInput input) {
        // Secret inputs never get suggestions. An explicit type is trusted before any guess from
        // key or label.
        if (input == null || input.secret) return false;
        String explicit = input.type == null ? "" : input.type.trim().toLowerCase(Locale.ROOT);
        if (explicit.equals("player") || explicit.equals("nick") || explicit.equals("nickname")) return true;
        String text = ((input.key == null ? "" : input.key) + " " + (input.label == null ? "" : input.label)).toLowerCase(Locale.ROOT).replace('ё', 'е');
        // The exclusion words are checked before the name words, so a "player comment" field is
        // not treated as a name field.
        if (text.contains("password") || text.contains("парол") || text.contains("причин") || text.contains("comment") || text.contains("коммент")) return false;
        return text.contains("ник") || text.contains("игрок") || text.contains("цель") || text.contains("player") || text.contains("target") || text.contains("name");
    }

    @Environment(EnvType.CLIENT)
    private record InputRect(int x1, int y1, int x2, int y2) { boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; } }

    @Environment(EnvType.CLIENT)
    private record ButtonRect(int x1, int y1, int x2, int y2, BridgeButton button) { boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; } }

    @Environment(EnvType.CLIENT)
    private record SuggestionRect(int x1, int y1, int x2, int y2, String value) { boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; } }

    @Environment(EnvType.CLIENT)
    private static final class BridgeButton {
        String label = "";
        String hint = "";
        String description = "";
        String category = "";
        String action = "";
        String kind = "";
        int color = 0x00EAEAEA;
        String url = "";
    }

    @Environment(EnvType.CLIENT)
    private static final class BridgeInput {
        String key = "";
        String label = "";
        String value = "";
        String type = "";
        /**
         * This default applies to inputs that do not set a length. The fallback of 24 in
         * applyPlayerSuggestion only applies when maxLength is zero or less.
         */
        int maxLength = 64;
        boolean secret;
    }

    @Environment(EnvType.CLIENT)
    private record DialogStyle(String key, String badge, int overlayTop, int overlayBottom, int border, int panelTop, int panelBottom, int innerTop, int innerBottom, int accent, int textMain, int textMuted, int cardTop, int cardBottom, int buttonTop, int buttonBottom) { }
}
