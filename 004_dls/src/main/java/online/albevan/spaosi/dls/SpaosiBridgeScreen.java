package online.albevan.spaosi.dls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11473;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgeScreen extends class_437 {
    private static final Gson GSON = new Gson();

    private BridgeDialog dialog;
    private final List<ButtonRect> buttonRects = new ArrayList<>();
    private final List<InputRect> inputRects = new ArrayList<>();
    private final List<SuggestionRect> suggestionRects = new ArrayList<>();
    private CloseRect closeRect;
    private CloseRect backRect;
    private CloseRect confirmOpenRect;
    private CloseRect confirmCancelRect;
    private String pendingHiddenUrl;
    private int activeInput = -1;
    private int bodyScrollOffset;
    private int buttonScrollOffset;
    private CloseRect buttonScrollRect;
    private int ticks;
    private String emcOpenCategory = "";

    private SpaosiBridgeScreen(BridgeDialog dialog) {
        super(class_2561.method_43470(dialog.title));
        this.dialog = dialog;
        // The first input takes focus when there is one. -1 means no input has focus.
        if (!dialog.inputs.isEmpty()) activeInput = 0;
        // Sounds play only when a screen is built. An in-place replacement through
        // replaceDialogPreservingInputs never replays them.
        if (isRabbitLetterDialog()) playRabbitLetterOpenSound();
        if (isHomelanderGiftDialog()) playHomelanderOpenSound();
    }

    public static void open(String json) {
        try {
            BridgeDialog dialog = parse(json);
            class_310 client = class_310.method_1551();
            // Replacing in place when the dialog id and input keys match keeps the player's typed
            // text and focus. Otherwise a new screen is built, which resets both.
            if (client.field_1755 instanceof SpaosiBridgeScreen current && current.canReplacePreservingInputs(dialog)) {
                current.replaceDialogPreservingInputs(dialog);
                return;
            }
            client.method_1507(new SpaosiBridgeScreen(dialog));
        } catch (Exception exception) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§cОкно не открылось. Обновите клиентский мод с mods.example."), false);
            }
        }
    }

    public static boolean isVanillaThiefBackstabFallback(class_437 screen) {
        if (!((Object) screen instanceof class_11473)) return false;
        // A null title counts as empty. The title is trimmed and lowercased with Locale.ROOT, so
        // case and surrounding spaces do not matter.
        String title = screen.method_25440() == null ? "" : screen.method_25440().getString().trim().toLowerCase(Locale.ROOT);
        return title.equals("удар в спину")
                || title.equals("убийство в спину");
    }

    /**
     * Builds the dialog locally, without parsing, and always opens a new screen.
     */
    public static void openThiefBackstabFallback() {
        BridgeDialog dialog = new BridgeDialog();
        dialog.id = "thief_backstab";
        dialog.title = "Удар в спину";
        dialog.body = "Впиши ник цели. Она должна быть в радиусе 100 блоков.";
        dialog.template = "shadow_form";
        dialog.canClose = true;

        BridgeInput input = new BridgeInput();
        input.key = "thief_backstab_target";
        input.label = "Ник цели";
        input.value = "";
        input.maxLength = 24;
        dialog.inputs.add(input);

        BridgeButton button = new BridgeButton();
        button.label = "Ударить";
        button.hint = "Только если цель рядом";
        button.action = "spaosi_core:thief_backstab_apply";
        button.kind = "danger";
        button.color = 0x7A8BA8;
        dialog.buttons.add(button);

        class_310.method_1551().method_1507(new SpaosiBridgeScreen(dialog));
    }

    /**
     * Every input key must match in the same order. A dialog with no inputs is never replaced in
     * place, so the current screen is not reused for it.
     */
    private boolean canReplacePreservingInputs(BridgeDialog next) {
        if (next == null || dialog == null) return false;
        String currentId = dialog.id == null ? "" : dialog.id;
        String nextId = next.id == null ? "" : next.id;
        if (!currentId.equals(nextId)) return false;
        if (dialog.inputs.size() != next.inputs.size()) return false;
        for (int i = 0; i < dialog.inputs.size(); i++) {
            String currentKey = dialog.inputs.get(i).key == null ? "" : dialog.inputs.get(i).key;
            String nextKey = next.inputs.get(i).key == null ? "" : next.inputs.get(i).key;
            if (!currentKey.equals(nextKey)) return false;
        }
        return !dialog.inputs.isEmpty();
    }

    private void replaceDialogPreservingInputs(BridgeDialog next) {
        if (next == null) return;
        for (int i = 0; i < dialog.inputs.size() && i < next.inputs.size(); i++) {
            BridgeInput currentInput = dialog.inputs.get(i);
            BridgeInput nextInput = next.inputs.get(i);
            if (currentInput == null || nextInput == null) continue;
            // Only non-empty local text wins. If the player typed nothing, the value sent in the
            // new dialog is kept.
            if (currentInput.value != null && !currentInput.value.isEmpty()) nextInput.value = currentInput.value;
        }
        dialog = next;
        // Focus moves back to the first input if the old index is out of range for the new input
        // list. It becomes -1 if the new dialog has no inputs.
        if (activeInput >= next.inputs.size()) activeInput = next.inputs.isEmpty() ? -1 : 0;
        else if (activeInput < 0 && !next.inputs.isEmpty()) activeInput = 0;
        // The URL confirmation, scroll positions and EMC category are reset because they belong to
        // the old dialog.
        pendingHiddenUrl = null;
        bodyScrollOffset = 0;
        buttonScrollOffset = 0;
        emcOpenCategory = "";
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        ticks++;
        // An autoCloseTicks of zero or less means the dialog never closes by itself. With 40, it
        // closes on the 40th tick.
        if (dialog.autoCloseTicks > 0 && ticks >= dialog.autoCloseTicks) {
            closeScreen();
        }
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (activeInput < 0 || activeInput >= dialog.inputs.size()) {
            return super.method_25400(input);
        }
        int codePoint = input.comp_4793();
        // Control characters are swallowed rather than passed on, so they never reach the input
        // value.
        if (Character.isISOControl(codePoint)) return true;
        BridgeInput current = dialog.inputs.get(activeInput);
        // Length is counted in UTF-16 units, matching the substring-based trimming used elsewhere.
        if (current.value.length() < current.maxLength) {
            current.value = current.value + new String(Character.toChars(codePoint));
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // While the URL confirmation is shown, Escape only dismisses the confirmation. The
            // dialog stays open.
            if (pendingHiddenUrl != null) {
                pendingHiddenUrl = null;
                return true;
            }
            if (dialog.canClose) closeScreen();
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            if (acceptFirstPlayerSuggestion()) return true;
            // Focus cycles through the inputs and wraps around. With no focus (-1), Tab focuses
            // input 0. With 3 inputs and input 2 focused, Tab focuses input 0.
            if (!dialog.inputs.isEmpty()) activeInput = (activeInput + 1) % dialog.inputs.size();
            return true;
        }
        if (key == GLFW.GLFW_KEY_V && isControlDown()) {
            pasteClipboardIntoActiveInput();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (activeInput >= 0 && activeInput < dialog.inputs.size()) {
                BridgeInput current = dialog.inputs.get(activeInput);
                if (!current.value.isEmpty()) {
                    current.value = current.value.substring(0, current.value.length() - 1);
                }
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter submits only when exactly one button qualifies. Otherwise the key is consumed
            // and nothing happens.
            BridgeButton submitButton = singleInputSubmitButton();
            if (submitButton != null) {
                submit(submitButton);
            }
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Only button 0 is handled here. Every other mouse button goes to the superclass.
        if (click.method_74245() != 0) {
            return super.method_25402(click, doubled);
        }
        double mx = click.comp_4798();
        double my = click.comp_4799();
        // While the confirmation is pending, every other click is swallowed, so the dialog
        // underneath cannot be used.
        if (pendingHiddenUrl != null) {
            if (confirmOpenRect != null && confirmOpenRect.contains(mx, my)) {
                openHiddenUrl();
                return true;
            }
            if (confirmCancelRect != null && confirmCancelRect.contains(mx, my)) {
                pendingHiddenUrl = null;
                return true;
            }
            return true;
        }
        // The checks run in order: back, close, inputs, suggestions, then buttons. Where
        // rectangles overlap, the earlier one wins.
        if (backRect != null && backRect.contains(mx, my)) {
            submitBackAction();
            return true;
        }
        if (dialog.canClose && closeRect != null && closeRect.contains(mx, my)) {
            closeScreen();
            return true;
        }
        for (int i = 0; i < inputRects.size(); i++) {
            if (inputRects.get(i).contains(mx, my)) {
                activeInput = i;
                return true;
            }
        }
        for (SuggestionRect rect : suggestionRects) {
            if (rect.contains(mx, my)) {
                applyPlayerSuggestion(rect.value());
                return true;
            }
        }
        for (ButtonRect rect : buttonRects) {
            if (rect.contains(mx, my)) {
                submit(rect.button);
                return true;
            }
        }
        // Clicks on empty space are consumed as well.
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // This branch is checked before the layout is computed. On the EMC main dialog, the button
        // list scrolls whenever the pointer is over it.
        if (isEmcMainDialog() && buttonScrollRect != null && buttonScrollRect.contains(mouseX, mouseY)) {
            int direction = verticalAmount > 0 ? -1 : 1;
            int steps = Math.max(1, (int) Math.round(Math.abs(verticalAmount)));
            buttonScrollOffset = Math.max(0, buttonScrollOffset + direction * steps);
            return true;
        }
        Layout layout = computeLayout(field_22793, field_22789, field_22790);
        // A positive vertical amount, which is scrolling up, lowers the offset. Fractions round,
        // with at least one step: -2.6 gives +3 and 0.2 gives -1.
        int direction = verticalAmount > 0 ? -1 : 1;
        int steps = Math.max(1, (int) Math.round(Math.abs(verticalAmount)));
        if (layout.buttonScrollMax > 0 && mouseOverButtonList(mouseX, mouseY)) {
            buttonScrollOffset = SpaosiDialogSkin.clamp(buttonScrollOffset + direction * steps, 0, layout.buttonScrollMax);
            return true;
        }
        if (layout.bodyScrollMax > 0 && mouseOverBodyCard(mouseX, mouseY, layout)) {
            bodyScrollOffset = SpaosiDialogSkin.clamp(bodyScrollOffset + direction * steps, 0, layout.bodyScrollMax);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private boolean mouseOverButtonList(double mouseX, double mouseY) {
        return buttonScrollRect != null && buttonScrollRect.contains(mouseX, mouseY);
    }

    private boolean mouseOverBodyCard(double mouseX, double mouseY, Layout layout) {
        if (layout.bodyVisibleLines <= 0 || layout.bodyLines.isEmpty()) return false;
        int cardX1 = layout.bodyX;
        int cardY1 = layout.contentTop;
        int cardX2 = layout.bodyX + layout.bodyW;
        // The card height is the visible lines times the line height, plus padding above and
        // below. For example, 5 lines × 9 + 4 × 2 gives 53.
        int cardY2 = cardY1 + layout.bodyVisibleLines * layout.lineH + layout.cardPadY * 2;
        return mouseX >= cardX1 && mouseX <= cardX2 && mouseY >= cardY1 && mouseY <= cardY2;
    }

    private boolean isControlDown() {
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_22683() == null) return false;
            // Both control keys are read from GLFW directly. Any failure counts as not pressed.
            long handle = client.method_22683().method_4490();
            return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void pasteClipboardIntoActiveInput() {
        if (activeInput < 0 || activeInput >= dialog.inputs.size()) return;
        BridgeInput current = dialog.inputs.get(activeInput);
        if (current == null) return;

        String clipboard = "";
        try {
            if (field_22787 != null && field_22787.field_1774 != null) clipboard = field_22787.field_1774.method_1460();
        } catch (Exception ignored) {
            clipboard = "";
        }

        clipboard = sanitizeClipboardText(clipboard);
        if (clipboard.isEmpty()) return;

        // A negative maxLength is treated as 0. With a limit of 24, current text of 20 characters
        // and a 10-character clipboard, only the first 4 characters are appended.
        int maxLength = Math.max(0, current.maxLength);
        int currentLength = current.value == null ? 0 : current.value.length();
        int remaining = maxLength - currentLength;
        if (remaining <= 0) return;

        if (clipboard.length() > remaining) {
            clipboard = clipboard.substring(0, remaining);
        }

        current.value = (current.value == null ? "" : current.value) + clipboard;
    }

    /**
     * Turns clipboard text into one line. A run of CR, LF and tab becomes a single space, other
     * control characters are dropped, and the result is trimmed. For example, "a\r\n\tb" becomes
     * "a b".
     */
    private String sanitizeClipboardText(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder builder = new StringBuilder(raw.length());
        boolean previousSpace = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\r' || c == '\n' || c == '\t') {
                if (!previousSpace) {
                    builder.append(' ');
                    previousSpace = true;
                }
                continue;
            }
            if (Character.isISOControl(c)) continue;
            builder.append(c);
            // Ordinary whitespace also counts as the previous space, so "a \nb" becomes "a b"
            // rather than containing two spaces.
            previousSpace = Character.isWhitespace(c);
        }
        return builder.toString().trim();
    }

    /**
     * Returns the only enabled button that sends an action. It returns null when there are no
     * inputs, no such button, or more than one.
     */
    private BridgeButton singleInputSubmitButton() {
        if (dialog.inputs.isEmpty()) return null;
        BridgeButton result = null;
        for (BridgeButton button : dialog.buttons) {
            if (button == null || isLockedButton(button)) continue;
            if (isMainFooterButton(button)) continue;
            if (button.url != null && !button.url.isBlank()) continue;
            if (button.action == null || button.action.isBlank()) continue;
            if (result != null) return null;
            result = button;
        }
        return result;
    }

    // Local navigation between categories; nothing is sent to the server.
    private boolean handleLocalEmcButton(BridgeButton button) {
        String action = button == null || button.action == null ? "" : button.action.trim();
        if (action.startsWith("__emc_category:")) {
            emcOpenCategory = action.substring("__emc_category:".length()).trim();
            bodyScrollOffset = 0;
            buttonScrollOffset = 0;
            return true;
        }
        if (action.equals("__emc_overview")) {
            emcOpenCategory = "";
            bodyScrollOffset = 0;
            buttonScrollOffset = 0;
            return true;
        }
        return false;
    }

    private void submit(BridgeButton button) {
        // A locked button does nothing, even if it is a local navigation button.
        if (button == null || isLockedButton(button)) return;
        if (handleLocalEmcButton(button)) return;
        // A URL is never opened directly. It waits for confirmation in pendingHiddenUrl.
        if (button.url != null && !button.url.isBlank()) {
            pendingHiddenUrl = button.url;
            return;
        }
        if (button.action == null || button.action.isBlank()) return;
        if (isRabbitLetterDialog()) playRabbitButtonSound(button);
        if (isHomelanderGiftDialog()) playHomelanderButtonSound();

        JsonObject root = new JsonObject();
        root.addProperty("id", dialog.id);
        root.addProperty("action", button.action);
        JsonObject inputs = new JsonObject();
        for (BridgeInput input : dialog.inputs) {
            // Every input is sent. A null value is sent as an empty string, and with duplicate
            // keys the later input overwrites the earlier one.
            inputs.addProperty(input.key, input.value == null ? "" : input.value);
        }
        root.add("inputs", inputs);
        SpaosiBridgeClient.sendResponse(GSON.toJson(root));
        // The screen closes after every sent action.
        closeScreen();
    }

    private void submitBackAction() {
        // When backAction is blank, the back control does nothing.
        if (dialog.backAction == null || dialog.backAction.isBlank()) return;
        BridgeButton back = new BridgeButton();
        back.label = "Назад";
        back.action = dialog.backAction;
        back.kind = "ghost";
        // Goes through submit so the current inputs are sent and the screen closes, exactly as for
        // a normal button.
        submit(back);
    }

    private void openHiddenUrl() {
        String url = pendingHiddenUrl;
        // Cleared before opening, so a failure does not leave the confirmation showing. The screen
        // closes whether or not the URL opened.
        pendingHiddenUrl = null;
        if (url == null || url.isBlank()) return;
        try {
            class_156.method_668().method_673(URI.create(url));
        } catch (Exception ignored) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§cНе удалось открыть Telegram."), false);
            }
        }
        closeScreen();
    }

    private void closeScreen() {
        class_310.method_1551().method_1507(null);
    }

    private boolean isSecretClanDialog() {
        String id = dialog.id == null ? "" : dialog.id;
        return id.equals("clan_nj") || id.startsWith("thief_") || id.startsWith("secret_clan_")
                || id.startsWith("sealed_territory_");
    }

    private boolean isRabbitLetterDialog() {
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.toLowerCase(Locale.ROOT);
        return id.equals("rabbit_expedition") || id.startsWith("rabbit_")
                || title.contains("морковная экспедиция")
                || title.contains("заяч");
    }

    private boolean isHomelanderGiftDialog() {
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.toLowerCase(Locale.ROOT);
        return id.equals("homelander_gift") || id.startsWith("homelander_") || id.equals("starlight_gift")
                || id.startsWith("starlight_") || title.contains("хоумленд")
                || title.contains("старлайт") || title.contains("homelander")
                || title.contains("starlight");
    }

    private void playHomelanderOpenSound() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        client.field_1724.method_5783(class_3417.field_14703, 0.62F, 0.72F);
        client.field_1724.method_5783(class_3417.field_14970, 0.32F, 0.65F);
    }

    private void playHomelanderButtonSound() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        client.field_1724.method_5783(class_3417.field_14891, 0.72F, 0.95F);
        client.field_1724.method_5783(class_3417.field_14627, 0.36F, 0.82F);
    }

    @Environment(EnvType.CLIENT)
    private record Layout(SpaosiDialogSkin.PanelBounds panel, int contentX, int contentW, int bodyX, int bodyW,
            int titleY, int contentTop, int lineH, int cardPadY, List<String> bodyLines, int bodyVisibleLines,
            int bodyScrollMax, int afterBodyGap, int inputW, int inputH, int inputLabelGap, int inputStep, int columns,
            int buttonW, int buttonH, int buttonGap, int sectionGap, int buttonRows, int buttonVisibleRows,
            int buttonScrollMax) {}

    @Environment(EnvType.CLIENT)
    private static final class BridgeDialog {
        /**
         * Each field defaults to an empty string instead of null. The null checks elsewhere still
         * guard values that are set to null.
         */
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
        /**
         * Used when no limit is supplied. Typed input stops at this many UTF-16 units.
         */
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
    private record InputRect(int x1, int y1, int x2, int y2) {
        /**
         * The bounds include their edges, so a point on x2 or y2 is a hit. For rectangles that
         * share an edge, the first one checked wins.
         */
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

    @Environment(EnvType.CLIENT)
    private record ButtonRect(int x1, int y1, int x2, int y2, BridgeButton button) {
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

    @Environment(EnvType.CLIENT)
    private record CloseRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

    @Environment(EnvType.CLIENT)
    private record SuggestionRect(int x1, int y1, int x2, int y2, String value) {
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

}
