package online.albevan.spaosi.dls;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgeScreen extends class_437 {
    private BridgeDialog dialog;

    /**
     * Pick and candidate lists scroll past 5 rows. Other dialogs scroll past 9 rows, or when the
     * panel is shorter than rows*34+160; for example, 6 rows need 364.
     */
    private boolean shouldScrollButtonList(int buttonRows, int panelHeight) {
        if (buttonRows <= 0) {
            return false;
        }
        String id = this.dialog.id == null ? "" : this.dialog.id.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("player_list") || id.contains("candidate") || id.contains("pick")) {
            return buttonRows > 5;
        }
        return buttonRows > 9 || panelHeight < buttonRows * 34 + 160;
    }

    private int centeredMenuContentY(SpaosiDialogSkin.PanelBounds panel, int contentTop, int contentBottom, int totalContentH, boolean menuWithoutInputs) {
        int safeTop = contentTop;
        int safeBottom = Math.max(safeTop, contentBottom);
        int maxCursor = Math.max(safeTop, safeBottom - totalContentH);
        int cursor;
        // Example: with panel y1 0 and height 400, the target is 252. With 100 of content in
        // 50..300, the center is clamped to 250, giving a cursor of 200.
        if (menuWithoutInputs) {
            // Меню без полей ввода центрируются ниже середины панели (на 63% её высоты).
            int targetCenter = panel.y1() + (int) Math.round(panel.height() * 0.63);
            int minCenter = safeTop + Math.max(0, totalContentH / 2);
            int maxCenter = safeBottom - Math.max(0, totalContentH / 2);
            targetCenter = SpaosiDialogSkin.clamp(targetCenter, minCenter, Math.max(minCenter, maxCenter));
            cursor = targetCenter - totalContentH / 2;
        } else {
            // Content taller than the space yields an offset of 0, so it starts at safeTop.
            cursor = safeTop + Math.max(0, (safeBottom - safeTop - totalContentH) / 2);
        }
        // When content is taller than the range, maxCursor equals safeTop and the content is
        // pinned to the top.
        return SpaosiDialogSkin.clamp(cursor, safeTop, maxCursor);
    }

    private static List<String> wrap(class_327 tr, String text, int maxWidth) {
        List<String> result = new ArrayList<>();
        // Returns an empty list for null or blank text, or when maxWidth is 20 or less.
        if (text == null || text.isBlank() || maxWidth <= 20) return result;
        for (String paragraph : text.split("\\n")) {
            String current = "";
            // Runs of spaces collapse, and blank paragraphs add no line.
            for (String word : paragraph.split(" ")) {
                if (word.isBlank()) continue;
                String candidate = current.isBlank() ? word : current + " " + word;
                if (tr.method_1727(candidate) > maxWidth && !current.isBlank()) {
                    result.add(current);
                    current = word;
                } else if (tr.method_1727(candidate) > maxWidth) {
                    result.add(SpaosiDialogSkin.ellipsize(tr, candidate, maxWidth));
                    current = "";
                } else {
                    current = candidate;
                }
            }
            if (!current.isBlank()) result.add(current);
        }
        return result;
    }

    private static BridgeDialog parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        BridgeDialog dialog = new BridgeDialog();
        dialog.id = string(root, "id");
        dialog.title = string(root, "title");
        dialog.body = string(root, "body");
        dialog.template = string(root, "template");
        dialog.variant = string(root, "variant");
        dialog.accent = string(root, "accent");
        dialog.sound = string(root, "sound");
        dialog.backAction = string(root, "backAction");
        // canClose defaults to true when the key is absent.
        dialog.canClose = !root.has("canClose") || root.get("canClose").getAsBoolean();
        // A missing, null or negative value means no auto-close. Seconds convert at 20 ticks each,
        // so 5 becomes 100.
        int autoCloseSeconds = root.has("autoCloseSeconds") && !root.get("autoCloseSeconds").isJsonNull() ? Math.max(0, root.get("autoCloseSeconds").getAsInt()) : 0;
        dialog.autoCloseTicks = autoCloseSeconds <= 0 ? 0 : autoCloseSeconds * 20;
        JsonArray inputArray = root.has("inputs") && root.get("inputs").isJsonArray() ? root.getAsJsonArray("inputs") : new JsonArray();
        for (JsonElement element : inputArray) {
            JsonObject object = element.getAsJsonObject();
            BridgeInput input = new BridgeInput();
            input.key = string(object, "key");
            input.label = string(object, "label");
            input.value = string(object, "initial");
            input.type = string(object, "type");
            // maxLength defaults to 64 and is never below 1.
            input.maxLength = object.has("maxLength") ? Math.max(1, object.get("maxLength").getAsInt()) : 64;
            input.secret = object.has("secret") && object.get("secret").getAsBoolean();
            dialog.inputs.add(input);
        }
        JsonArray buttonArray = root.has("buttons") && root.get("buttons").isJsonArray() ? root.getAsJsonArray("buttons") : new JsonArray();
        for (JsonElement element : buttonArray) {
            JsonObject object = element.getAsJsonObject();
            BridgeButton button = new BridgeButton();
            button.label = string(object, "label");
            button.hint = string(object, "hint");
            button.description = string(object, "description");
            button.category = string(object, "category");
            button.action = string(object, "action");
            button.kind = string(object, "kind");
            button.color = intValue(object, "color", 0xEAEAEA);
            button.url = string(object, "url");
            // Close-like buttons are dropped entirely. A back-like button is also removed from the
            // list, but its non-blank action replaces any backAction given in the JSON. A
            // back-like button with a blank action leaves backAction unchanged.
            if (isCloseLike(button.label)) continue;
            if (isStandaloneBackLike(button.label)) {
                if (button.action != null && !button.action.isBlank()) dialog.backAction = button.action;
                continue;
            }
            dialog.buttons.add(button);
        }
        // Normalization runs before back-action inference because it may rewrite id, which
        // inferBackAction reads. Inference only fills backAction if it is still blank after the
        // explicit field and any back-like button.
        normalizeThiefBackstabDialog(dialog);
        if (dialog.backAction == null || dialog.backAction.isBlank()) dialog.backAction = inferBackAction(dialog);
        return dialog;
    }

    private static void normalizeThiefBackstabDialog(BridgeDialog dialog) {
        if (dialog == null) return;
        String id = dialog.id == null ? "" : dialog.id.trim().toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.trim().toLowerCase(Locale.ROOT);
        // A dialog is recognized by its id or by either title, after trim and lowercase. From then
        // on its id is forced to "thief_backstab".
        if (!id.equals("thief_backstab") && !title.equals("удар в спину") && !title.equals("убийство в спину")) return;

        dialog.id = "thief_backstab";
        if (dialog.title == null || dialog.title.isBlank()) dialog.title = "Удар в спину";
        // The body is replaced when it is blank or equals the bare placeholder, ignoring case.
        if (dialog.body == null || dialog.body.isBlank() || dialog.body.trim().equalsIgnoreCase("впишите ник")) {
            dialog.body = "Впиши ник цели. Она должна быть в радиусе 100 блоков.";
        }
        if (dialog.template == null || dialog.template.isBlank()) dialog.template = "shadow_form";

        BridgeInput targetInput = null;
        // An input with this key is reused rather than duplicated, so a server-sent field keeps
        // its value and label.
        for (BridgeInput input : dialog.inputs) {
            if (input != null && "thief_backstab_target".equals(input.key)) {
                targetInput = input;
                break;
            }
        }
        if (targetInput == null) {
            targetInput = new BridgeInput();
            targetInput.key = "thief_backstab_target";
            targetInput.value = "";
            dialog.inputs.add(targetInput);
        }
        if (targetInput.label == null || targetInput.label.isBlank()) targetInput.label = "Ник цели";
        // Clamps to 1..24, and a non-positive value becomes 24. For example, the parse default of
        // 64 becomes 24, while 10 stays 10.
        targetInput.maxLength = Math.max(1, Math.min(24, targetInput.maxLength <= 0 ? 24 : targetInput.maxLength));

        boolean hasSubmit = false;
        for (BridgeButton button : dialog.buttons) {
            if (button == null) continue;
            if ("spaosi_core:thief_backstab_apply".equals(button.action)) {
                hasSubmit = true;
                if (button.label == null || button.label.isBlank()) button.label = "Ударить";
                if (button.kind == null || button.kind.isBlank()) button.kind = "danger";
                // Only the BridgeButton default color is replaced, so a color set by the server is
                // kept.
                if (button.color == 0xEAEAEA) button.color = 0x7A8BA8;
            }
        }
        // Guarantees that the dialog always has exactly one way to submit the target, even if the
        // server sent none.
        if (!hasSubmit) {
            BridgeButton button = new BridgeButton();
            button.label = "Ударить";
            button.hint = "Только если цель рядом";
            button.action = "spaosi_core:thief_backstab_apply";
            button.kind = "danger";
            button.color = 0x7A8BA8;
            dialog.buttons.add(button);
        }
    }

    private static String inferBackAction(BridgeDialog dialog) {
        String id = dialog == null || dialog.id == null ? "" : dialog.id.toLowerCase(java.util.Locale.ROOT);
        String title = dialog == null || dialog.title == null ? "" : dialog.title.toLowerCase(java.util.Locale.ROOT);
        // Checks run in order and the first match wins. For example, "emc_skin_menu" hits the
        // visuals rule before the generic emc_ rule. Matching is by substring, so any id
        // containing "name" or "color" counts as visual. Auth dialogs, the main menu and the
        // passport overlay get no back action.
        if (id.isBlank() || id.startsWith("auth_") || id.equals("emc_menu_main") || id.equals("player_passport_overlay")) return "";
        if (id.equals("spaosi_core:emc_menu_visuals") || id.equals("spaosi_core:emc_menu_control") || id.equals("emc_menu_visuals") || id.equals("emc_menu_control")) return "spaosi_core:emc_menu_main";
        if (id.contains("skin") || id.contains("color") || id.contains("name") || id.contains("armor") || id.contains("stream") || title.contains("визуаль")) return "spaosi_core:emc_menu_visuals";
        if (id.startsWith("vote_") || id.startsWith("gos_") || id.contains("waiting_portal") || id.contains("plaza") || title.contains("управлен") || title.contains("государ") || title.contains("голосован") || title.contains("площад")) return "spaosi_core:emc_menu_control";
        if (id.startsWith("emc_") || id.contains("menu") || id.contains("backpack") || id.contains("items") || id.contains("drugs") || id.contains("home") || id.contains("teleport") || id.contains("admin")) return "spaosi_core:emc_menu_main";
        return "";
    }

    private static boolean isCloseLike(String label) {
        String normalized = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("закрыть") || normalized.equals("close") || normalized.equals("×");
    }

    private static boolean isStandaloneBackLike(String label) {
        String normalized = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("назад") || normalized.equals("back") || normalized.equals("←") || normalized.equals("← назад");
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        // Falls back on a missing key, JSON null, or a value that getAsInt rejects.
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Missing or JSON-null keys give "", so parsed string fields are never null.
     */
    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    @Environment(EnvType.CLIENT)
    private static final class BridgeDialog {
        String id = "";
        String title = "";
        String body = "";
        String template = "";
        String variant = "";
        String accent = "";
        String sound = "";
        String backAction = "";
        boolean canClose = true;
        int autoCloseTicks = 0;
        final List<BridgeInput> inputs = new ArrayList<>();
        final List<BridgeButton> buttons = new ArrayList<>();
    }

    @Environment(EnvType.CLIENT)
    private static final class BridgeInput {
        String key = "";
        String label = "";
        String value = "";
        String type = "";
        int maxLength = 64;
        boolean secret;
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

    @Environment(EnvType.CLIENT)
    private record EmcCategory(String id, String title, String description, List<BridgeButton> buttons) {
    }

    @Environment(EnvType.CLIENT)
    private record DialogStyle(String key, String badge, int overlayTop, int overlayBottom, int border, int panelTop, int panelBottom, int innerTop, int innerBottom, int accent, int textMain, int textMuted, int cardTop, int cardBottom, int buttonTop, int buttonBottom) {
    }

    @Environment(EnvType.CLIENT)
    private record Layout(SpaosiDialogSkin.PanelBounds panel, int contentX, int contentW, int bodyX, int bodyW, int titleY, int contentTop, int lineH, int cardPadY, List<String> bodyLines, int bodyVisibleLines, int bodyScrollMax, int afterBodyGap, int inputW, int inputH, int inputLabelGap, int inputStep, int columns, int buttonW, int buttonH, int buttonGap, int sectionGap, int buttonRows, int buttonVisibleRows, int buttonScrollMax) {
    }

    @Environment(EnvType.CLIENT)
    private record ButtonRect(int x1, int y1, int x2, int y2, BridgeButton button) {
        /**
         * Both edges are inclusive.
         */
        boolean contains(double x, double y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    @Environment(EnvType.CLIENT)
    private record InputRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    @Environment(EnvType.CLIENT)
    private record SuggestionRect(int x1, int y1, int x2, int y2, String value) {
        boolean contains(double x, double y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    @Environment(EnvType.CLIENT)
    private record CloseRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    private static String displayButtonLabel(String label) {
        return label == null ? "" : label;
    }
}
