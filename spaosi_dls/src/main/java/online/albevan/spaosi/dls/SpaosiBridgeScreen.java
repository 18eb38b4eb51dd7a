/*
 * Shows server-defined dialogs on the client and sends the player's choice back. open parses a
 * JSON description into a BridgeDialog with a title, body, text inputs and buttons. It then shows
 * a new screen or, when the same dialog arrives again, swaps the new data in while keeping typed
 * text. Each render call rebuilds the hit boxes (buttonRects, inputRects, suggestionRects and the
 * CloseRect fields) from scratch, and the mouse and key handlers test the boxes from the last
 * frame. Choosing a button navigates locally, asks to open a link, or posts {id, action, inputs}
 * through SpaosiBridgeClient.sendResponse and closes; look and layout follow a style template
 * named in the JSON or inferred from id, title and buttons.
 */
package online.albevan.spaosi.dls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_742;

import org.lwjgl.glfw.GLFW;

/**
 * The screen keeps one BridgeDialog as mutable state. Typed text lives in each BridgeInput.value,
 * while the scroll offsets, the focused input and the open EMC category are per-screen fields that
 * are reset when the dialog is replaced.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiBridgeScreen extends class_437 {
    /**
     * Shared Gson instance, used only to serialise the response object in submit.
     */
    private static final Gson GSON = new Gson();

    /**
     * Not final: replaceDialogPreservingInputs swaps in a newer dialog with the same id and input
     * keys.
     */
    private BridgeDialog dialog;
    /**
     * Hit boxes for clickable buttons, refilled on every render by the draw routines. A button
     * scrolled out of view or clipped away gets no box this frame, so it cannot be clicked.
     */
    private final List<ButtonRect> buttonRects = new ArrayList<>();
    /**
     * One box per drawn input, in dialog.inputs order, so the index of a hit box equals the input
     * index that method_25402 makes active.
     */
    private final List<InputRect> inputRects = new ArrayList<>();
    /**
     * Rows of the player-name suggestion list under the focused input. The list is empty unless
     * renderPlayerSuggestions drew a list this frame.
     */
    private final List<SuggestionRect> suggestionRects = new ArrayList<>();
    /**
     * closeRect, backRect and the two confirm boxes are null when the matching control was not
     * drawn this frame, and the click handler checks for null before testing them.
     */
    private CloseRect closeRect;
    private CloseRect backRect;
    private CloseRect confirmOpenRect;
    private CloseRect confirmCancelRect;
    /**
     * Set when a button with a url is chosen. While it is non-null a confirmation box is drawn
     * over the dialog, and clicks and Escape act only on that box.
     */
    private String pendingHiddenUrl;
    /**
     * Index into dialog.inputs that receives typed characters, or -1 when the dialog has no
     * inputs.
     */
    private int activeInput = -1;
    /**
     * Body scroll position counted in wrapped lines. It is clamped to layout.bodyScrollMax during
     * render.
     */
    private int bodyScrollOffset;
    /**
     * In the generic layout this counts button rows. On the EMC main screen it counts 32-pixel
     * steps. Either way, the renderers clamp it before use.
     */
    private int buttonScrollOffset;
    /**
     * Area where the mouse wheel scrolls buttons. In the generic layout it is the visible button
     * rows; on the EMC main screen it is the whole content area.
     */
    private CloseRect buttonScrollRect;
    /**
     * Counts calls to method_25393. It drives auto-close, the caret blink and the background
     * animation.
     */
    private int ticks;
    /**
     * Id of the EMC category page being shown; empty means the overview. It changes only through
     * local buttons in handleLocalEmcButton, and it is reset when the dialog is replaced.
     */
    private String emcOpenCategory = "";

    /**
     * Private: screens are created through open and openThiefBackstabFallback.
     */
    private SpaosiBridgeScreen(BridgeDialog dialog) {
        // The dialog title also becomes the screen title passed to the superclass.
        super(class_2561.method_43470(dialog.title));
        this.dialog = dialog;
        // Focus starts on the first input, so typing works without a click first.
        if (!dialog.inputs.isEmpty()) activeInput = 0;
        // Opening sounds play once, here at construction. A same-id refresh through
        // replaceDialogPreservingInputs does not replay them.
        if (isRabbitLetterDialog()) playRabbitLetterOpenSound();
        if (isHomelanderGiftDialog()) playHomelanderOpenSound();
    }

    /**
     * Entry point for a JSON dialog description coming from outside the screen.
     */
    public static void open(String json) {
        try {
            // parse throws on malformed JSON or on wrong element types. The catch below turns that
            // into a red chat message instead of letting the exception escape.
            BridgeDialog dialog = parse(json);
            class_310 client = class_310.method_1551();
            // When this screen already shows a dialog with the same id and the same input keys,
            // the new data replaces it in place, so text the player has typed is kept. Otherwise a
            // fresh screen is handed to method_1507.
            if (client.field_1755 instanceof SpaosiBridgeScreen current && current.canReplacePreservingInputs(dialog)) {
                current.replaceDialogPreservingInputs(dialog);
                return;
            }
            client.method_1507(new SpaosiBridgeScreen(dialog));
        } catch (Exception exception) {
            class_310 client = class_310.method_1551();
            // The message is sent only when field_1724 is non-null; otherwise the failure is
            // silent.
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§cОкно не открылось. Обновите клиентский мод с mods.example."), false);
            }
        }
    }

    /**
     * Recognises a class_11473 screen by its trimmed lower-case title matching one of two Russian
     * titles, so a caller can swap it for openThiefBackstabFallback. A null title counts as empty
     * and returns false.
     */
    public static boolean isVanillaThiefBackstabFallback(class_437 screen) {
        if (!(screen instanceof class_11473)) return false;
        String title = screen.method_25440() == null ? "" : screen.method_25440().getString().trim().toLowerCase(Locale.ROOT);
        return title.equals("удар в спину")
                || title.equals("убийство в спину");
    }

    /**
     * Builds the backstab dialog in code. It uses the same id, template, input key and submit
     * action that normalizeThiefBackstabDialog enforces on a parsed one.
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
        // 24 matches the cap that normalizeThiefBackstabDialog applies to parsed dialogs.
        input.maxLength = 24;
        dialog.inputs.add(input);

        BridgeButton button = new BridgeButton();
        button.label = "Ударить";
        button.hint = "Только если цель рядом";
        button.action = "spaosi_core:thief_backstab_apply";
        button.kind = "danger";
        // Matches the colour that normalizeThiefBackstabDialog assigns when a parsed submit button
        // still has the default 0xEAEAEA.
        button.color = 0x7A8BA8;
        dialog.buttons.add(button);

        class_310.method_1551().method_1507(new SpaosiBridgeScreen(dialog));
    }

    /**
     * Returns true only when all of these hold: the same id (null treated as empty), the same
     * number of inputs, identical keys at every index, and at least one input. Dialogs without
     * inputs always get a fresh screen, since there is no typed text to keep. Example: current
     * inputs [name, reason] and next [name, reason] with the same id pass; next [reason, name]
     * fails at index 0.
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

    /**
     * Copies typed values by index into the incoming inputs, then adopts the new dialog. A
     * non-empty old value wins over the server's initial value; an empty old value leaves the new
     * initial value in place.
     */
    private void replaceDialogPreservingInputs(BridgeDialog next) {
        if (next == null) return;
        for (int i = 0; i < dialog.inputs.size() && i < next.inputs.size(); i++) {
            BridgeInput currentInput = dialog.inputs.get(i);
            BridgeInput nextInput = next.inputs.get(i);
            if (currentInput == null || nextInput == null) continue;
            if (currentInput.value != null && !currentInput.value.isEmpty()) nextInput.value = currentInput.value;
        }
        dialog = next;
        // Keeps focus on the same field index when it still exists. Focus that is out of range
        // falls back to the first input, or to -1 when there are no inputs.
        if (activeInput >= next.inputs.size()) activeInput = next.inputs.isEmpty() ? -1 : 0;
        else if (activeInput < 0 && !next.inputs.isEmpty()) activeInput = 0;
        // Scroll positions, the EMC category and any pending link confirmation belong to the old
        // content, so they are reset.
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
        // autoCloseTicks is 0 when the JSON gave no positive autoCloseSeconds, and 0 disables the
        // timer. Example: autoCloseSeconds 5 becomes 100 in parse, so the screen closes on the
        // 100th call.
        ticks++;
        if (dialog.autoCloseTicks > 0 && ticks >= dialog.autoCloseTicks) {
            closeScreen();
        }
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Without a valid focused input, typed characters go to the superclass handler.
        if (activeInput < 0 || activeInput >= dialog.inputs.size()) {
            return super.method_25400(input);
        }
        int codePoint = input.comp_4793();
        // Control characters are consumed but not stored. Backspace, Enter and Tab are handled in
        // method_25404 instead.
        if (Character.isISOControl(codePoint)) return true;
        BridgeInput current = dialog.inputs.get(activeInput);
        // maxLength is compared with String.length, which counts UTF-16 units, so a supplementary
        // character adds 2. Characters beyond the limit are dropped, but the event is still
        // reported as handled.
        if (current.value.length() < current.maxLength) {
            current.value = current.value + new String(Character.toChars(codePoint));
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Every branch below returns true except the final fall-through, so handled keys never
        // reach the superclass.
        int key = input.comp_4795();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape first dismisses a pending link confirmation. Only a second press can close
            // the screen, and only when canClose is set; in every case the key is consumed.
            if (pendingHiddenUrl != null) {
                pendingHiddenUrl = null;
                return true;
            }
            if (dialog.canClose) closeScreen();
            return true;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            // Tab completes the focused player-name field with the best suggestion, if there is
            // one. Otherwise it moves focus to the next input and wraps from the last to the
            // first: with 3 inputs, index 2 goes to 0, and -1 goes to 0.
            if (acceptFirstPlayerSuggestion()) return true;
            if (!dialog.inputs.isEmpty()) activeInput = (activeInput + 1) % dialog.inputs.size();
            return true;
        }
        // Control state is read by polling GLFW through isControlDown, not from the event object.
        if (key == GLFW.GLFW_KEY_V && isControlDown()) {
            pasteClipboardIntoActiveInput();
            return true;
        }
        // Backspace removes the last UTF-16 unit of the focused value. It is consumed even when
        // there is nothing to delete or no field is focused.
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (activeInput >= 0 && activeInput < dialog.inputs.size()) {
                BridgeInput current = dialog.inputs.get(activeInput);
                if (!current.value.isEmpty()) {
                    current.value = current.value.substring(0, current.value.length() - 1);
                }
            }
            return true;
        }
        // Enter submits only when singleInputSubmitButton finds exactly one eligible button. With
        // none or several, the key is consumed and does nothing.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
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
        // Only the button that method_74245 numbers 0 is handled here; other mouse buttons go to
        // the superclass.
        if (click.method_74245() != 0) {
            return super.method_25402(click, doubled);
        }
        double mx = click.comp_4798();
        double my = click.comp_4799();
        // While a link confirmation is open it is modal: only its two boxes react, and every other
        // click is swallowed.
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
        // Hit tests run in priority order: back, close, inputs, suggestions, then dialog buttons,
        // and the first match wins. A click on empty space is still consumed.
        if (backRect != null && backRect.contains(mx, my)) {
            submitBackAction();
            return true;
        }
        if (dialog.canClose && closeRect != null && closeRect.contains(mx, my)) {
            closeScreen();
            return true;
        }
        // inputRects is indexed like dialog.inputs, so the index of the hit box becomes the
        // focused input.
        for (int i = 0; i < inputRects.size(); i++) {
            if (inputRects.get(i).contains(mx, my)) {
                activeInput = i;
                return true;
            }
        }
        // Suggestions are tested after inputs, so where a suggestion row overlaps another input
        // box, the input wins.
        for (SuggestionRect rect : suggestionRects) {
            if (rect.contains(mx, my)) {
                applyPlayerSuggestion(rect.value());
                return true;
            }
        }
        for (ButtonRect rect : buttonRects) {
            if (rect.contains(mx, my)) {
                // submit decides between local navigation, link confirmation and sending a
                // response.
                submit(rect.button);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // On the EMC main screen the wheel only floors the offset at 0 here. renderEmcOverview and
        // renderEmcCategoryPage clamp it to their own maximum on the next frame.
        if (isEmcMainDialog() && buttonScrollRect != null && buttonScrollRect.contains(mouseX, mouseY)) {
            // Wheel up (a positive amount) scrolls toward the top. The step count is the rounded
            // magnitude with a minimum of 1: an amount of 2.6 moves 3 units, and 0.2 still moves
            // 1.
            int direction = verticalAmount > 0 ? -1 : 1;
            int steps = Math.max(1, (int) Math.round(Math.abs(verticalAmount)));
            buttonScrollOffset = Math.max(0, buttonScrollOffset + direction * steps);
            return true;
        }
        // The layout is recomputed here because the scroll limits depend on the current screen
        // size and the dialog contents.
        Layout layout = computeLayout(field_22793, field_22789, field_22790);
        int direction = verticalAmount > 0 ? -1 : 1;
        int steps = Math.max(1, (int) Math.round(Math.abs(verticalAmount)));
        // The button list takes precedence over the body when both can scroll. Each offset is
        // clamped to its own layout maximum.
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

    /**
     * Uses the box saved by the last render, so the result is false until the button list has been
     * drawn once.
     */
    private boolean mouseOverButtonList(double mouseX, double mouseY) {
        return buttonScrollRect != null && buttonScrollRect.contains(mouseX, mouseY);
    }

    /**
     * Rebuilds the body card's bounds from the layout with the same formula renderUnifiedDialog
     * uses to draw it: visible lines times line height, plus padding above and below. Example: 6
     * lines of 12 px with 8 px padding give a card 88 px tall, starting at contentTop.
     */
    private boolean mouseOverBodyCard(double mouseX, double mouseY, Layout layout) {
        if (layout.bodyVisibleLines <= 0 || layout.bodyLines.isEmpty()) return false;
        int cardX1 = layout.bodyX;
        int cardY1 = layout.contentTop;
        int cardX2 = layout.bodyX + layout.bodyW;
        int cardY2 = cardY1 + layout.bodyVisibleLines * layout.lineH + layout.cardPadY * 2;
        return mouseX >= cardX1 && mouseX <= cardX2 && mouseY >= cardY1 && mouseY <= cardY2;
    }

    /**
     * Any failure reading the window or the key state counts as not pressed, so paste simply does
     * nothing.
     */
    private boolean isControlDown() {
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_22683() == null) return false;
            long handle = client.method_22683().method_4490();
            return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Appends sanitised clipboard text to the focused input, truncated to fit its maxLength.
     * Example: maxLength 24, current length 20 and clipboard "abcdef" leave room for 4, so "abcd"
     * is appended. A full field ignores the paste.
     */
    private void pasteClipboardIntoActiveInput() {
        if (activeInput < 0 || activeInput >= dialog.inputs.size()) return;
        BridgeInput current = dialog.inputs.get(activeInput);
        if (current == null) return;

        String clipboard = "";
        try {
            // If field_22787 or its field_1774 is null, the clipboard counts as empty, as it does
            // on any exception.
            if (field_22787 != null && field_22787.field_1774 != null) clipboard = field_22787.field_1774.method_1460();
        } catch (Exception ignored) {
            clipboard = "";
        }

        // Sanitising can reduce the text to nothing, in which case the field is left untouched.
        clipboard = sanitizeClipboardText(clipboard);
        if (clipboard.isEmpty()) return;

        // A non-positive maxLength leaves no room at all.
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
     * Flattens clipboard text to one line. Each run of CR, LF and tab becomes one space, other
     * control characters are dropped, and the result is trimmed; a line break that follows a space
     * adds nothing. Example: "a\r\nb" becomes "a b" and "x\t\ty " becomes "x y". Ordinary spaces
     * are kept as typed, so two spaces stay two.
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
            previousSpace = Character.isWhitespace(c);
        }
        return builder.toString().trim();
    }

    /**
     * Finds the button that Enter should press. It needs at least one input and exactly one
     * candidate that is not locked, is not a language or report footer button, has no url and has
     * a non-blank action. A second candidate makes the result null, so Enter never picks between
     * several actions.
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
        // Actions prefixed with __emc_category: or equal to __emc_overview come from virtual
        // buttons this screen creates. Both reset scrolling so the new page starts at its top.
        // Example: "__emc_category: social" opens "social" after trimming.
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

    /**
     * Order matters. Locked buttons do nothing, local EMC navigation stops here, a url only opens
     * the confirmation without sending a response, and a blank action is ignored. Only after all
     * of these are sounds played and the response sent.
     */
    private void submit(BridgeButton button) {
        if (button == null || isLockedButton(button)) return;
        if (handleLocalEmcButton(button)) return;
        if (button.url != null && !button.url.isBlank()) {
            pendingHiddenUrl = button.url;
            return;
        }
        if (button.action == null || button.action.isBlank()) return;
        if (isRabbitLetterDialog()) playRabbitButtonSound(button);
        if (isHomelanderGiftDialog()) playHomelanderButtonSound();

        // Response shape: {"id": dialog id, "action": button action, "inputs": {key: value}}.
        // Every input is included, with empty values sent as "". If two inputs share a key, Gson
        // keeps the last value.
        JsonObject root = new JsonObject();
        root.addProperty("id", dialog.id);
        root.addProperty("action", button.action);
        JsonObject inputs = new JsonObject();
        for (BridgeInput input : dialog.inputs) {
            inputs.addProperty(input.key, input.value == null ? "" : input.value);
        }
        root.add("inputs", inputs);
        // closeScreen follows the send directly, so each submitted choice ends this screen.
        SpaosiBridgeClient.sendResponse(GSON.toJson(root));
        closeScreen();
    }

    /**
     * Sends backAction as if it were a ghost button. Because it goes through submit, the current
     * input values are included and the screen closes. Nothing happens when backAction is blank.
     */
    private void submitBackAction() {
        if (dialog.backAction == null || dialog.backAction.isBlank()) return;
        BridgeButton back = new BridgeButton();
        back.label = "Назад";
        back.action = dialog.backAction;
        back.kind = "ghost";
        submit(back);
    }

    /**
     * Clears the pending url before opening, so the confirmation disappears whether or not the
     * browser call succeeds.
     */
    private void openHiddenUrl() {
        String url = pendingHiddenUrl;
        pendingHiddenUrl = null;
        if (url == null || url.isBlank()) return;
        try {
            // URI.create throws IllegalArgumentException for malformed text. That error, and any
            // failure from method_673, is reported in chat, and the screen still closes
            // afterwards.
            class_156.method_668().method_673(URI.create(url));
        } catch (Exception ignored) {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§cНе удалось открыть Telegram."), false);
            }
        }
        closeScreen();
    }

    /**
     * method_1507 receives null here, the same call that open uses with a new screen.
     */
    private void closeScreen() {
        class_310.method_1551().method_1507(null);
    }

    /**
     * True for clan_nj and for ids starting with thief_, secret_clan_ or sealed_territory_. A null
     * id counts as empty.
     */
    private boolean isSecretClanDialog() {
        String id = dialog.id == null ? "" : dialog.id;
        return id.equals("clan_nj") || id.startsWith("thief_") || id.startsWith("secret_clan_")
                || id.startsWith("sealed_territory_");
    }

    /**
     * Matches either by id prefix or by case-insensitive title substrings. The same test decides
     * both the opening sounds and the button sounds.
     */
    private boolean isRabbitLetterDialog() {
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.toLowerCase(Locale.ROOT);
        return id.equals("rabbit_expedition") || id.startsWith("rabbit_")
                || title.contains("морковная экспедиция")
                || title.contains("заяч");
    }

    /**
     * Case-insensitive match on id prefixes, or on title words in both Cyrillic and Latin
     * spellings.
     */
    private boolean isHomelanderGiftDialog() {
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.toLowerCase(Locale.ROOT);
        return id.equals("homelander_gift") || id.startsWith("homelander_") || id.equals("starlight_gift")
                || id.startsWith("starlight_") || title.contains("хоумленд")
                || title.contains("старлайт") || title.contains("homelander")
                || title.contains("starlight");
    }

    /**
     * Both sounds need a non-null field_1724; otherwise this returns silently.
     */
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

    private void playRabbitLetterOpenSound() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }

        client.field_1724.method_5783(class_3417.field_17481, 0.72F, 1.18F);
        client.field_1724.method_5783(class_3417.field_26980, 0.32F, 1.65F);
        client.field_1724.method_5783(class_3417.field_14693, 0.28F, 1.35F);
    }

    /**
     * Actions containing decline or keep get a single sound; every other action gets a pair.
     */
    private void playRabbitButtonSound(BridgeButton button) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || button == null) {
            return;
        }

        String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
        if (action.contains("decline") || action.contains("keep")) {
            client.field_1724.method_5783(class_3417.field_17481, 0.54F, 0.86F);
            return;
        }

        client.field_1724.method_5783(class_3417.field_26980, 0.42F, 1.48F);
        client.field_1724.method_5783(class_3417.field_14627, 0.34F, 1.62F);
    }

    /**
     * Per frame: forget every hit box, draw the dialog (which records new boxes), then draw the
     * link confirmation last so it sits on top. Because the boxes are cleared first, a control
     * that is not drawn this frame can no longer be clicked.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.buttonRects.clear();
        this.inputRects.clear();
        this.suggestionRects.clear();
        this.closeRect = null;
        this.backRect = null;
        this.confirmOpenRect = null;
        this.confirmCancelRect = null;
        this.buttonScrollRect = null;

        class_327 tr = this.field_22793;
        // The style is resolved again on every frame, so template inference follows the current
        // dialog after a replacement.
        DialogStyle style = this.resolveStyle();

        this.renderUnifiedDialog(context, tr, mouseX, mouseY, style);

        if (this.pendingHiddenUrl != null) {
            this.renderHiddenLinkConfirm(context, tr, mouseX, mouseY);
        }
    }

    /**
     * Draws the generic dialog in this order: background, panel, optional back and close buttons,
     * badge, title, scrollable body card, inputs, a scrollable button grid and the player
     * suggestions. Hit boxes are recorded along the way.
     */
    private void renderUnifiedDialog(class_332 context, class_327 tr, int mouseX, int mouseY, DialogStyle style) {
        Layout layout = this.computeLayout(tr, this.field_22789, this.field_22790);
        int x1 = layout.panel.x1();
        int y1 = layout.panel.y1();
        int x2 = layout.panel.x2();
        int y2 = layout.panel.y2();



        // EMC main menus use a separate layout, and the early return skips all the generic drawing
        // below.
        if (this.isEmcMainDialog()) {
            this.renderEmcMainDialog(context, tr, mouseX, mouseY, style);
            return;
        }

        this.drawUnifiedBackground(context, style);
        this.drawUnifiedPanel(context, x1, y1, x2, y2, style);

        if (this.shouldShowBackButton()) {
            // Back and close sizes scale with panel width within fixed bounds. Example: a 600 px
            // panel gives a back button of 60x25 (600/10, and 600/24 capped at 25). The close
            // button is 25 px (600/22 = 27, capped at 25).
            int backH = SpaosiDialogSkin.clamp(layout.panel.width() / 24, 18, 25);
            int backW = SpaosiDialogSkin.clamp(layout.panel.width() / 10, 54, 82);
            int bx1 = x1 + 14;
            int by1 = y1 + 13;
            int bx2 = bx1 + backW;
            int by2 = by1 + backH;
            boolean backHover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by1 && mouseY <= by2;
            this.drawUnifiedBackButton(context, tr, bx1, by1, bx2, by2, backHover, style);
            this.backRect = new CloseRect(bx1, by1, bx2, by2);
        }

        if (this.dialog.canClose) {
            int closeSize = SpaosiDialogSkin.clamp(layout.panel.width() / 22, 18, 25);
            int cx1 = x2 - closeSize - 14;
            int cy1 = y1 + 13;
            int cx2 = cx1 + closeSize;
            int cy2 = cy1 + closeSize;
            boolean closeHover = mouseX >= cx1 && mouseX <= cx2 && mouseY >= cy1 && mouseY <= cy2;
            this.drawUnifiedCloseButton(context, tr, cx1, cy1, cx2, cy2, closeHover, style);
            this.closeRect = new CloseRect(cx1, cy1, cx2, cy2);
        }

        int titleX = this.field_22789 / 2;
        int titleY = layout.titleY;

        // The badge text comes from the style. Secret templates draw it with a double frame and a
        // gradient, others with a flat accent frame. It sits 20 px above the title, but never
        // higher than 14 px below the panel top.
        if (!style.badge().isBlank()) {
            String badge = style.badge();
            int badgeW = tr.method_1727(badge) + (this.isSecretTemplate(style) ? 20 : 16);
            int badgeX1 = titleX - badgeW / 2;
            int badgeY1 = Math.max(y1 + 14, titleY - 20);
            if (this.isSecretTemplate(style)) {
                context.method_25294(badgeX1 - 2, badgeY1 - 2, badgeX1 + badgeW + 2, badgeY1 + 13, this.withAlpha(style.accent(), 70));
                context.method_25294(badgeX1 - 1, badgeY1 - 1, badgeX1 + badgeW + 1, badgeY1 + 12, this.withAlpha(style.border(), 180));
                SpaosiDialogSkin.fillVerticalGradient(context, badgeX1, badgeY1, badgeX1 + badgeW, badgeY1 + 11, this.withAlpha(style.panelTop(), 246), this.withAlpha(style.panelBottom(), 236));
                context.method_51439(tr, class_2561.method_43470(badge), badgeX1 + 10, badgeY1 + 2, style.textMuted(), false);
            } else {
                context.method_25294(badgeX1 - 1, badgeY1 - 1, badgeX1 + badgeW + 1, badgeY1 + 11, this.withAlpha(style.accent(), 115));
                context.method_25294(badgeX1, badgeY1, badgeX1 + badgeW, badgeY1 + 10, this.withAlpha(style.panelBottom(), 230));
                context.method_51439(tr, class_2561.method_43470(badge), badgeX1 + 8, badgeY1 + 2, style.accent(), false);
            }
        }

        // The title is shortened to leave room for the close button (50 px) and the back button
        // (80 px), but never below 60 px. Example: contentW 500 with both buttons leaves 370 px.
        String title = SpaosiDialogSkin.ellipsize(tr, this.dialog.title, Math.max(60, layout.contentW - (this.dialog.canClose ? 50 : 0) - (this.shouldShowBackButton() ? 80 : 0)));
        this.drawTextCentered(context, tr, title, titleX, titleY, style.textMain());

        // Clamped here as well as on scroll, since a resize can lower bodyScrollMax below the
        // stored offset.
        this.bodyScrollOffset = SpaosiDialogSkin.clamp(this.bodyScrollOffset, 0, layout.bodyScrollMax);
        int cursor = layout.contentTop;
        if (!layout.bodyLines.isEmpty() && layout.bodyVisibleLines > 0) {
            int visibleLines = Math.min(layout.bodyVisibleLines, layout.bodyLines.size());
            int firstLine = SpaosiDialogSkin.clamp(this.bodyScrollOffset, 0, Math.max(0, layout.bodyLines.size() - visibleLines));
            int lastLine = Math.min(layout.bodyLines.size(), firstLine + visibleLines);
            int cardX1 = layout.bodyX;
            int cardY1 = cursor;
            int cardX2 = layout.bodyX + layout.bodyW;
            int cardY2 = cursor + visibleLines * layout.lineH + layout.cardPadY * 2;
            this.drawUnifiedMessageCard(context, cardX1, cardY1, cardX2, cardY2, style);
            int lineY = cardY1 + layout.cardPadY;
            int lineMaxW = Math.max(24, layout.bodyW - 30);
            // Short bodies are centred only when the dialog is sparse: at most 2 lines, no inputs
            // and at most 4 buttons. Everything else is left-aligned 15 px inside the card.
            boolean centered = layout.bodyLines.size() <= 2 && this.dialog.inputs.isEmpty() && this.dialog.buttons.size() <= 4;
            for (int i = firstLine; i < lastLine; i++) {
                String line = SpaosiDialogSkin.ellipsize(tr, layout.bodyLines.get(i), lineMaxW);
                if (centered) {
                    this.drawTextCentered(context, tr, line, (cardX1 + cardX2) / 2, lineY, style.textMuted());
                } else {
                    this.drawTextLeft(context, tr, line, cardX1 + 15, lineY, style.textMuted());
                }
                lineY += layout.lineH;
            }
            if (layout.bodyScrollMax > 0) {
                this.drawBodyScrollBar(context, cardX1, cardY1, cardX2, cardY2, layout, visibleLines);
            }
            // The next section starts below the card plus afterBodyGap, which is 0 when no body is
            // shown.
            cursor = cardY2 + layout.afterBodyGap;
        }

        // Inputs are stacked one per row and centred horizontally. Each takes inputStep pixels,
        // and its label is drawn above the box in the inputLabelGap space.
        for (int i = 0; i < this.dialog.inputs.size(); i++) {
            BridgeInput input = this.dialog.inputs.get(i);
            int bx1 = layout.panel.x1() + (layout.panel.width() - layout.inputW) / 2;
            int by1 = cursor + layout.inputLabelGap;
            int bx2 = bx1 + layout.inputW;
            int by2 = by1 + layout.inputH;
            // Secret inputs show one bullet per character of the stored value; submit still sends
            // the real text.
            String visible = input.secret ? "•".repeat(Math.max(0, input.value.length())) : input.value;
            this.drawUnifiedInput(context, tr, bx1, by1, bx2, by2, input.label, visible, i == this.activeInput, style);
            this.inputRects.add(new InputRect(bx1, by1, bx2, by2));
            cursor += layout.inputStep;
        }

        // sectionGap separates inputs from buttons only when both exist, matching how
        // computeLayout sized the content.
        if (!this.dialog.inputs.isEmpty() && !this.dialog.buttons.isEmpty()) {
            cursor += layout.sectionGap;
        }

        // The button grid is centred as a whole row: columns times buttonW, plus the gaps between
        // them.
        int rowW = layout.columns * layout.buttonW + (layout.columns - 1) * layout.buttonGap;
        int startX = layout.panel.x1() + (layout.panel.width() - rowW) / 2;
        this.buttonScrollOffset = SpaosiDialogSkin.clamp(this.buttonScrollOffset, 0, layout.buttonScrollMax);
        int visibleRows = Math.max(0, layout.buttonVisibleRows);
        // buttonScrollOffset counts rows. Example: 11 rows with 7 visible and offset 2 draw rows
        // 2..8, placed from the top of the list as if row 2 were row 0.
        int firstRow = layout.buttonScrollMax > 0 ? this.buttonScrollOffset : 0;
        // When visibleRows is 0 the window is not limited.
        int lastRow = visibleRows <= 0 ? layout.buttonRows : Math.min(layout.buttonRows, firstRow + visibleRows);

        if (!this.dialog.buttons.isEmpty()) {
            // The wheel box covers the visible rows, plus 2 px above and below and 8 px on either
            // side, so scrolling also works in the gaps between buttons.
            int listY1 = cursor - 2;
            int listY2 = cursor + Math.max(0, visibleRows) * layout.buttonH + Math.max(0, visibleRows - 1) * layout.buttonGap + 2;
            this.buttonScrollRect = new CloseRect(startX - 8, listY1, startX + rowW + 8, listY2);
        }

        for (int i = 0; i < this.dialog.buttons.size(); i++) {
            BridgeButton b = this.dialog.buttons.get(i);
            int col = i % layout.columns;
            int row = i / layout.columns;
            // Rows outside the visible window are skipped entirely, which also leaves them without
            // hit boxes.
            if (row < firstRow || row >= lastRow) {
                continue;
            }
            int bx1 = startX + col * (layout.buttonW + layout.buttonGap);
            int by1 = cursor + (row - firstRow) * (layout.buttonH + layout.buttonGap);
            int bx2 = bx1 + layout.buttonW;
            int by2 = by1 + layout.buttonH;
            this.drawBridgeButton(context, tr, b, bx1, by1, bx2, by2, mouseX, mouseY);
        }

        if (layout.buttonScrollMax > 0 && this.buttonScrollRect != null) {
            this.drawButtonScrollBar(context, this.buttonScrollRect.x1(), this.buttonScrollRect.y1(), this.buttonScrollRect.x2(), this.buttonScrollRect.y2(), layout);
        }

        // Drawn last so the list covers the buttons beneath it. It relies on the input boxes
        // recorded above.
        this.renderPlayerSuggestions(context, tr, style, mouseX, mouseY);
    }

    /**
     * Recognises the EMC main menu by any of six ids (with or without the spaosi_core: prefix).
     * Failing that, it accepts one of three exact EMC menu titles on a dialog with no inputs and
     * at least five buttons.
     */
    private boolean isEmcMainDialog() {
        String id = this.dialog != null && this.dialog.id != null ? this.dialog.id.trim().toLowerCase(Locale.ROOT) : "";
        if (id.equals("emc_menu_main") || id.equals("spaosi_core:emc_menu_main") || id.equals("emc_main") || id.equals("spaosi_core:emc_main") || id.equals("emc_male_menu") || id.equals("spaosi_core:emc_male_menu")) {
            return true;
        }

        String title = this.dialog != null && this.dialog.title != null ? this.dialog.title.trim().toLowerCase(Locale.ROOT) : "";
        return this.dialog != null
                && this.dialog.inputs.isEmpty()
                && this.dialog.buttons.size() >= 5
                && (title.equals("меню emc") || title.equals("emc menu") || title.equals("emc"));
    }

    /**
     * Draws the EMC main menu in its own geometry. It has a large centred panel, a title, a
     * one-line status, and a scrollable content area showing either the category overview or one
     * category page. A footer holds the report and language buttons.
     */
    private void renderEmcMainDialog(class_332 context, class_327 tr, int mouseX, int mouseY, DialogStyle style) {
        // The wide layout needs at least 760x420. Panel size is a fraction of the screen clamped
        // to bounds, never larger than the screen minus 20 px. Example: 1000x600 is wide; panelW
        // is round(840) within 650..980, so 840, and panelH is round(516) within 390..580, so 516.
        boolean wide = this.field_22789 >= 760 && this.field_22790 >= 420;
        int maxPanelW = Math.max(280, this.field_22789 - 20);
        int maxPanelH = Math.max(260, this.field_22790 - 20);
        int panelW = wide
                ? SpaosiDialogSkin.clamp((int) Math.round(this.field_22789 * 0.84), Math.min(650, maxPanelW), Math.min(1030, maxPanelW))
                : SpaosiDialogSkin.clamp(this.field_22789 - 28, Math.min(300, maxPanelW), Math.min(560, maxPanelW));
        int panelH = wide
                ? SpaosiDialogSkin.clamp((int) Math.round(this.field_22790 * 0.86), Math.min(390, maxPanelH), Math.min(690, maxPanelH))
                : SpaosiDialogSkin.clamp((int) Math.round(this.field_22790 * 0.90), Math.min(300, maxPanelH), Math.min(620, maxPanelH));
        panelW = Math.min(panelW, maxPanelW);
        panelH = Math.min(panelH, maxPanelH);
        int x1 = (this.field_22789 - panelW) / 2;
        int y1 = (this.field_22790 - panelH) / 2;
        int x2 = x1 + panelW;
        int y2 = y1 + panelH;

        this.drawUnifiedBackground(context, style);
        this.drawUnifiedPanel(context, x1, y1, x2, y2, style);

        if (this.dialog.canClose) {
            int closeSize = 22;
            int cx1 = x2 - closeSize - (wide ? 15 : 10);
            int cy1 = y1 + (wide ? 14 : 10);
            boolean closeHover = mouseX >= cx1 && mouseX <= cx1 + closeSize && mouseY >= cy1 && mouseY <= cy1 + closeSize;
            this.drawUnifiedCloseButton(context, tr, cx1, cy1, cx1 + closeSize, cy1 + closeSize, closeHover, style);
            this.closeRect = new CloseRect(cx1, cy1, cx1 + closeSize, cy1 + closeSize);
        }

        // A blank title falls back to EMC, and a blank body falls back to a fixed Russian status
        // line.
        String title = this.dialog.title != null && !this.dialog.title.isBlank() ? this.dialog.title : "EMC";
        this.drawTextCentered(context, tr, title, this.field_22789 / 2, y1 + (wide ? 27 : 23), style.textMain());
        String status = this.dialog.body != null && !this.dialog.body.isBlank()
                ? this.cleanMainBody(this.dialog.body)
                : "Быстрые действия и понятные разделы сервера.";
        // The status line is cut to one line: 96 px narrower than the panel on wide layouts, 42 px
        // otherwise.
        this.drawTextCentered(context, tr, SpaosiDialogSkin.ellipsize(tr, status, panelW - (wide ? 96 : 42)), this.field_22789 / 2, y1 + (wide ? 47 : 41), style.textMuted());

        int pad = wide ? 28 : 16;
        int contentX = x1 + pad;
        int contentW = panelW - pad * 2;
        int contentTop = y1 + (wide ? 70 : 60);
        int footerTop = y2 - (wide ? 43 : 38);
        int contentBottom = footerTop - (wide ? 12 : 8);
        // The whole content area is the wheel box here, so method_25401 scrolls anywhere between
        // the header and the footer.
        this.buttonScrollRect = new CloseRect(contentX, contentTop, contentX + contentW, contentBottom);

        List<EmcCategory> categories = this.emcCategories();
        // An unknown or now-empty category id finds nothing. The screen then falls back to the
        // overview, while emcOpenCategory keeps its value.
        EmcCategory selected = this.emcOpenCategory != null && !this.emcOpenCategory.isBlank()
                ? this.findEmcCategory(categories, this.emcOpenCategory)
                : null;

        if (selected == null) {
            // visibleH is at least 1, so the scroll maths never sees a zero height.
            this.renderEmcOverview(context, tr, mouseX, mouseY, style, contentX, contentTop, contentW, Math.max(1, contentBottom - contentTop), categories, wide);
        } else {
            this.renderEmcCategoryPage(context, tr, mouseX, mouseY, style, contentX, contentTop, contentW, Math.max(1, contentBottom - contentTop), selected, wide);
        }

        this.renderEmcFooter(context, tr, mouseX, mouseY, style, contentX, footerTop, contentW, wide);
    }

    /**
     * Draws an optional quick-action block, then a grid of category cards, scrolled in 32 px
     * steps. Items are drawn only when they fit completely inside the content area, with no
     * partial clipping. A part-visible card or button is therefore skipped and gets no hit box.
     */
    private void renderEmcOverview(
            class_332 context,
            class_327 tr,
            int mouseX,
            int mouseY,
            DialogStyle style,
            int x,
            int y,
            int w,
            int visibleH,
            List<EmcCategory> categories,
            boolean wide
    ) {
        List<BridgeButton> quick = this.quickMainButtons();
        int cardGap = wide ? 12 : 9;
        // Card columns: 3 on wide layouts at least 760 px across, 2 from 520 px, otherwise 1.
        int columns = wide && w >= 760 ? 3 : w >= 520 ? 2 : 1;
        int sectionCardH = wide ? 78 : columns == 1 ? 86 : 76;
        int cardW = columns == 1 ? w : (w - cardGap * (columns - 1)) / columns;
        int qGap = 8;
        int qH = wide ? 30 : 27;
        // Quick buttons get up to 4 columns (wide and at least 680 px), 3 from 420 px, otherwise
        // 2, but never more columns than buttons. Example: 4 quick buttons in 500 px, not wide,
        // use 3 columns and 2 rows, so quickH = 22 + 2*27 + 8 = 84.
        int qColumns = quick.isEmpty() ? 1 : Math.min(quick.size(), wide && w >= 680 ? 4 : w >= 420 ? 3 : 2);
        int qRows = quick.isEmpty() ? 0 : (quick.size() + qColumns - 1) / qColumns;
        int quickH = quick.isEmpty() ? 0 : 22 + qRows * qH + Math.max(0, qRows - 1) * qGap;
        // Only categories that have buttons become cards, so empty categories take no grid cell.
        int nonEmpty = 0;
        for (EmcCategory category : categories) {
            if (category != null && !category.buttons().isEmpty()) {
                nonEmpty++;
            }
        }
        int rows = (nonEmpty + Math.max(1, columns) - 1) / Math.max(1, columns);
        // totalH adds the quick block and its gap, a 22 px section heading, and the card rows with
        // the gaps between them.
        int totalH = (quick.isEmpty() ? 0 : quickH + cardGap) + 22 + rows * sectionCardH + Math.max(0, rows - 1) * cardGap;
        // The clamp uses this page's height, so an offset left over from a taller page is reduced
        // here. Example: totalH 500 in a 300 px area allows ceil(200/32) = 7 steps.
        this.buttonScrollOffset = SpaosiDialogSkin.clamp(this.buttonScrollOffset, 0, this.emcMainScrollMax(totalH, visibleH, 32));
        int scroll = Math.max(0, this.buttonScrollOffset) * 32;
        int cursor = y - scroll;
        int clipBottom = y + visibleH;

        if (!quick.isEmpty()) {
            int quickY = cursor;
            // The quick block is drawn all or nothing: if any part falls outside the area, neither
            // the heading nor the buttons are drawn.
            if (quickY >= y && quickY + quickH <= clipBottom) {
                this.drawEmcSectionTitle(context, tr, this.emcText("Быстро:", "Quick:"), "", x, quickY, w, style);
                int qTop = quickY + 22;
                int qW = (w - qGap * (qColumns - 1)) / qColumns;
                for (int i = 0; i < quick.size(); i++) {
                    int col = i % qColumns;
                    int row = i / qColumns;
                    int bx1 = x + col * (qW + qGap);
                    int by1 = qTop + row * (qH + qGap);
                    int bx2 = bx1 + qW;
                    int by2 = by1 + qH;
                    if (by1 >= y && by2 <= clipBottom) {
                        this.drawBridgeButton(context, tr, quick.get(i), bx1, by1, bx2, by2, mouseX, mouseY);
                    }
                }
            }
            // cursor advances even when the block was skipped, so the cards keep their scrolled
            // positions.
            cursor += quickH + cardGap;
        }

        if (cursor >= y && cursor + 16 <= clipBottom) {
            this.drawEmcSectionTitle(context, tr, this.emcText("Разделы:", "Sections:"), "", x, cursor, w, style);
        }
        cursor += 22;

        // idx counts every non-empty category, drawn or clipped, so each card keeps its grid cell
        // while scrolling.
        int idx = 0;
        for (EmcCategory category : categories) {
            if (category == null || category.buttons().isEmpty()) {
                continue;
            }
            int col = idx % columns;
            int row = idx / columns;
            int bx1 = x + col * (cardW + cardGap);
            int by1 = cursor + row * (sectionCardH + cardGap);
            int bx2 = bx1 + cardW;
            int by2 = by1 + sectionCardH;
            if (by1 >= y && by2 <= clipBottom) {
                this.drawEmcCategoryCard(context, tr, category, bx1, by1, bx2, by2, mouseX, mouseY, style);
            }
            idx++;
        }
    }

    /**
     * Draws one category: a back button and an intro card as the header, then the category's
     * buttons in a grid. Everything scrolls in 32 px steps and is drawn only when completely
     * visible.
     */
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
        // Columns: 3 on wide layouts 720 px or more across, 2 from 430 px, otherwise 1. buttonW
        // shares the width left after the gaps.
        int columns = wide && w >= 720 ? 3 : w >= 430 ? 2 : 1;
        int buttonW = columns == 1 ? w : (w - buttonGap * (columns - 1)) / columns;
        int rows = (category.buttons().size() + Math.max(1, columns) - 1) / Math.max(1, columns);
        // Example: 7 buttons in 2 columns on a wide layout make 4 rows, so totalH = 78 + 4*31 +
        // 3*10 = 232.
        int totalH = headerH + rows * buttonH + Math.max(0, rows - 1) * buttonGap;
        buttonScrollOffset = SpaosiDialogSkin.clamp(buttonScrollOffset, 0, emcMainScrollMax(totalH, visibleH, 32));

        int scroll = Math.max(0, buttonScrollOffset) * 32;
        int cursor = y - scroll;
        int clipBottom = y + visibleH;

        // A synthetic button whose __emc_overview action is handled by handleLocalEmcButton.
        // Clicking it returns the view to the overview.
        BridgeButton back = virtualButton(
                emcText("← Все разделы", "← All sections"),
                "__emc_overview",
                "ghost",
                0xC8C8C8
        );

        // The header (back button and intro) is drawn only while its whole height is inside the
        // area.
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
            if (by1 < y || by2 > clipBottom) {
                continue;
            }
            drawBridgeButton(context, tr, button, bx1, by1, bx2, by2, mouseX, mouseY);
        }
    }

    /**
     * Converts the overflow in pixels into a step count, rounding up so the last pixels stay
     * reachable. A stepPx below 1 counts as 1, and content that fits yields 0. Example: totalH
     * 500, visibleH 300 and step 32 give ceil(200/32) = 7.
     */
    private int emcMainScrollMax(int totalH, int visibleH, int stepPx) {
        int step = Math.max(1, stepPx);
        return Math.max(0, (int) Math.ceil((double) Math.max(0, totalH - visibleH) / step));
    }

    /**
     * Flattens the body to one line: line breaks become spaces and whitespace runs collapse. When
     * the text starts with "облик:" (any case) and contains the marker phrase, everything before
     * the marker is dropped. Without the marker the text is kept whole.
     */
    private String cleanMainBody(String raw) {
        if (raw == null) {
            return "";
        }
        String clean = raw.replace("\r", " ").replace("\n", " ").trim();
        clean = clean.replaceAll("\\s+", " ");
        String lower = clean.toLowerCase(Locale.ROOT);
        if (lower.startsWith("облик:")) {
            int marker = clean.indexOf("Главное меню EMC");
            if (marker >= 0) {
                clean = clean.substring(marker).trim();
            }
        }
        return clean;
    }

    /**
     * Collects up to four quick-action buttons, one per target, in a fixed order: teleport, task
     * board, vote, tools.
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
     * Adds at most one button per call, and none once the list holds 4. A button matches when its
     * lower-case action contains actionNeedle, or when its label equals one of the labels exactly
     * after lower-casing and folding ё to е. Locked, footer and already-chosen buttons are
     * skipped, and the first match in dialog order wins.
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

    /**
     * Draws the report button on the left and the language button on the right of the footer. Each
     * is at most half the width minus 8 px, and at most 132 px wide (112 px when not wide). They
     * are drawn as virtual copies that keep the original action, hint and url, so a click submits
     * the original action.
     */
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
        BridgeButton report = mainReportButton();
        BridgeButton language = mainLanguageButton();
        int h = 27;
        if (report != null) {
            int bw = Math.min(w / 2 - 8, wide ? 132 : 112);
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
        // A blank language label is replaced through emcText, and a color of 0 gets a fixed
        // fallback. The parse default 0xEAEAEA is not 0, so it is kept.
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

    /**
     * Returns the first report-like button in dialog order, or null; later matches are ignored.
     */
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

    /**
     * Footer buttons are excluded from categories, from the quick actions and from the Enter
     * shortcut, so they appear only in the footer.
     */
    private boolean isMainFooterButton(BridgeButton button) {
        return isLanguageButton(button) || isReportButton(button);
    }

    /**
     * Matches an action containing language_toggle, or the exact trimmed label English or Русский,
     * ignoring case.
     */
    private boolean isLanguageButton(BridgeButton button) {
        if (button == null) {
            return false;
        }
        String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
        String label = button.label == null ? "" : button.label.trim().toLowerCase(Locale.ROOT);
        return action.contains("language_toggle")
                || label.equals("english")
                || label.equals("русский");
    }

    /**
     * Matches an action containing spao_message, or the exact label админ or admin (trimmed,
     * lower-cased, with ё folded).
     */
    private boolean isReportButton(BridgeButton button) {
        if (button == null) {
            return false;
        }
        String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
        String label = button.label == null ? "" : button.label.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        return action.contains("spao_message") || label.equals("админ") || label.equals("admin");
    }

    /**
     * Chooses English when the lower-case title contains menu but not меню, or when some button's
     * trimmed label is exactly Русский. Otherwise the text is Russian.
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

    /**
     * Re-evaluates emcEnglish on every call, so each call scans the buttons again.
     */
    private String emcText(String ru, String en) {
        return emcEnglish() ? en : ru;
    }

    /**
     * The subtitle is drawn only when it is non-blank and the area is at least 260 px wide. It
     * starts at most 88 px to the right of the title.
     */
    private void drawEmcSectionTitle(class_332 context, class_327 tr, String title, String subtitle, int x, int y, int w, DialogStyle style) {
        context.method_51439(tr, class_2561.method_43470(title), x, y, style.textMain(), false);
        if (subtitle != null && !subtitle.isBlank() && w >= 260) {
            context.method_51439(tr, class_2561.method_43470(SpaosiDialogSkin.ellipsize(tr, subtitle, w - 120)), x + Math.min(88, tr.method_1727(title) + 14), y, style.textMuted(), false);
        }
    }

    /**
     * Draws a category card with a hover highlight, the title, up to two description lines and an
     * open pill. It then registers the whole card as one hit box carrying a virtual button whose
     * action is __emc_category:<id>. A click anywhere on the card therefore goes through submit to
     * handleLocalEmcButton.
     */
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
        // Cards at least 74 px tall show two description lines; shorter ones show one.
        int maxDescLines = y2 - y1 >= 74 ? 2 : 1;
        for (int i = 0; i < Math.min(maxDescLines, lines.size()); i++) {
            context.method_51439(tr, class_2561.method_43470(lines.get(i)), textX, descY, style.textMuted(), false);
            descY += 11;
        }
        String open = emcText("Открыть", "Open");
        // The pill hugs its label: text width plus 18 px, anchored 10 px from the right edge and 9
        // px from the bottom.
        int openW = tr.method_1727(open) + 18;
        int openH = 18;
        int openX1 = x2 - openW - 10;
        int openY1 = y2 - openH - 9;
        int openX2 = x2 - 10;
        int openY2 = openY1 + openH;
        context.method_25294(openX1 - 1, openY1 - 1, openX2 + 1, openY2 + 1, withAlpha(style.accent(), hover ? 190 : 145));
        context.method_25294(openX1, openY1, openX2, openY2, withAlpha(style.accent(), hover ? 245 : 215));
        context.method_51439(tr, class_2561.method_43470(open), openX1 + 9, openY1 + 5, 0xFFFFFFFF, false);
        buttonRects.add(new ButtonRect(x1, y1, x2, y2, virtualButton(category.title(), "__emc_category:" + category.id(), "secondary", 0xE1CBD7)));
    }

    /**
     * Fills the header card with the category title and as many wrapped description lines as fit
     * in 11 px steps, with at least one line.
     */
    private void drawEmcCategoryIntro(class_332 context, class_327 tr, EmcCategory category, int x1, int y1, int x2, int y2, DialogStyle style) {
        drawUnifiedMessageCard(context, x1, y1, x2, y2, style);
        int tx = x1 + 14;
        int ty = y1 + 10;
        context.method_51439(tr, class_2561.method_43470(category.title()), tx, ty, style.textMain(), false);
        List<String> lines = wrap(tr, category.description(), Math.max(40, x2 - x1 - 28));
        int lineY = ty + 16;
        int maxLines = Math.max(1, (y2 - lineY - 6) / 11);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            context.method_51439(tr, class_2561.method_43470(lines.get(i)), tx, lineY, style.textMuted(), false);
            lineY += 11;
        }
    }

    /**
     * Builds a button that exists only on this screen. Its hint, description, category and url
     * keep their defaults.
     */
    private BridgeButton virtualButton(String label, String action, String kind, int color) {
        BridgeButton button = new BridgeButton();
        button.label = label;
        button.action = action;
        button.kind = kind;
        button.color = color;
        return button;
    }

    /**
     * Matches the trimmed id exactly, and only among categories that have buttons; null means the
     * overview is shown.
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
     * Sorts every non-footer dialog button, in dialog order, into one of four fixed categories.
     * Any group other than social, powers or admin lands in personal. All four categories are
     * always returned in this order with localised titles and descriptions, and the callers skip
     * the empty ones.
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
     * Resolves a button's group by trying the action keywords first, then the text keywords. The
     * first non-blank answer is returned.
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
     * Tests keyword groups in a fixed order (social, then powers, then admin) and returns the
     * first hit, or an empty string. The order decides overlaps: an action containing both
     * task_board and ability counts as social.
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

    // Guesses the main category of a button from its label, hint and action.
    private String mainButtonGroupByText(BridgeButton button) {
        // Joining the parts with spaces, then lower-casing and folding ё, lets a keyword match in
        // any of them. The checks run admin first, then social, then powers, and anything else is
        // personal.
        String text = ((button == null ? "" : button.label) + " " + (button == null ? "" : button.hint) + " " + (button == null ? "" : button.action)).toLowerCase(Locale.ROOT).replace('ё', 'е');
        if (text.contains("admin panel") || text.contains("админка") || text.contains("diag") || text.contains("диаг") || text.contains("лаг") || text.contains("restart") || text.contains("рестарт") || text.contains("npdebug") || text.contains("private") || text.contains("vanish") || text.contains("observer") || text.contains("наблюд")) return "admin";
        if (text.contains("государ") || text.contains("gos") || text.contains("state") || text.contains("голос") || text.contains("vote") || text.contains("task") || text.contains("задан") || text.contains("фракц") || text.contains("полици") || text.contains("нелегал") || text.contains("illegal") || text.contains("площадь портала") || text.contains("portal square") || text.contains("wanted") || text.contains("розыск")) return "social";
        if (text.contains("tool") || text.contains("инстру") || text.contains("подар") || text.contains("сила") || text.contains("способ") || text.contains("ability")) return "powers";
        return "personal";
    }

    /**
     * Maps Russian and English aliases to the four group names or to footer, after trimming,
     * lower-casing and folding ё. Unknown values map to an empty string.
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

    /**
     * Draws the title 3 px below y; a null title is drawn as empty.
     */
    private void drawCategoryHeader(class_332 context, class_327 tr, String title, int x1, int y, int x2, DialogStyle style) {
        String safe = title == null ? "" : title;
        context.method_51439(tr, class_2561.method_43470(safe), x1, y + 3, style.textMain(), false);
    }

    /**
     * Draws a card with a title, an accent rule under it, and the button description wrapped in 12
     * px lines. The title is the button label, or a Russian fallback when there is no button.
     * Lines are added while 14 px stay free at the bottom.
     */
    private void renderEmcDescriptionPanel(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, DialogStyle style) {
        drawUnifiedMessageCard(context, x1, y1, x2, y2, style);
        String title = button == null ? "Описание" : displayButtonLabel(button.label);
        context.method_51439(tr, class_2561.method_43470(SpaosiDialogSkin.ellipsize(tr, title, Math.max(40, x2 - x1 - 24))), x1 + 13, y1 + 13, style.textMain(), false);
        context.method_25294(x1 + 13, y1 + 28, x2 - 13, y1 + 29, withAlpha(style.accent(), 120));
        String text = buttonDescription(button);
        List<String> lines = wrap(tr, text, Math.max(40, x2 - x1 - 28));
        int lineY = y1 + 40;
        int maxLines = Math.max(1, (y2 - lineY - 14) / 12);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            context.method_51439(tr, class_2561.method_43470(lines.get(i)), x1 + 13, lineY, style.textMuted(), false);
            lineY += 12;
        }
    }

    /**
     * Draws a tooltip near the cursor with the button description. Width is the text width plus
     * 24, kept within 150 and min(310, screen width - 28); height is 12 px per line plus 22, kept
     * within 34..92. The box is offset 14 px from the cursor and clamped 10 px inside the screen
     * edges.
     */
    private void renderSmallButtonTooltip(class_332 context, class_327 tr, BridgeButton button, int mouseX, int mouseY, DialogStyle style) {
        if (button == null) return;
        String text = buttonDescription(button);
        if (text.isBlank()) return;
        int w = SpaosiDialogSkin.clamp(tr.method_1727(text) + 24, 150, Math.min(310, field_22789 - 28));
        List<String> lines = wrap(tr, text, w - 20);
        int h = Math.min(92, Math.max(34, lines.size() * 12 + 22));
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

    /**
     * Picks the description text: the explicit description, else the hint, else a fixed Russian
     * sentence chosen by the first keyword found in the lower-cased label and action. The keyword
     * tests run in order, so a button matching two keywords gets the earlier text. A null button
     * yields the dialog body, or a fixed prompt when the body is blank.
     */
    private String buttonDescription(BridgeButton button) {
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

    /**
     * Returns the button whose box from the last render contains the point. Boxes are tested in
     * the order they were drawn.
     */
    private BridgeButton hoveredBridgeButton(int mouseX, int mouseY) {
        for (ButtonRect rect : buttonRects) if (rect.contains(mouseX, mouseY)) return rect.button();
        return null;
    }

    /**
     * Returns the first non-null, unlocked button in dialog order, or null.
     */
    private BridgeButton firstAvailableMainButton() {
        for (BridgeButton button : dialog.buttons) if (button != null && !isLockedButton(button)) return button;
        return null;
    }

    // Draws nothing.
    private void drawSoftScrollHint(class_332 context, class_327 tr, int x, int y, int w, DialogStyle style) { }

    /**
     * Draws up to 5 name suggestions under the focused input and records their boxes. It needs the
     * focused input's box from this frame, so it returns when inputRects has no entry at that
     * index. The list is at least 150 px wide, with 18 px per row plus 8 px of padding.
     */
    private void renderPlayerSuggestions(class_332 context, class_327 tr, DialogStyle style, int mouseX, int mouseY) {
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
        int y2 = y1 + suggestions.size() * rowH + 8;
        // Show the list above the input when it would run off the bottom of the screen.
        if (y2 > field_22790 - 10) { y1 = inputRect.y1() - suggestions.size() * rowH - 9; y2 = y1 + suggestions.size() * rowH + 8; }
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0x22000000);
        drawUnifiedMessageCard(context, x1, y1, x2, y2, style);
        int y = y1 + 4;
        // Cleared again here, so the list holds only rows drawn by this call.
        suggestionRects.clear();
        for (String suggestion : suggestions) {
            // Each row becomes a hit box carrying the full name, which a click passes to
            // applyPlayerSuggestion.
            boolean hover = mouseX >= x1 + 4 && mouseX <= x2 - 4 && mouseY >= y && mouseY <= y + rowH;
            if (hover) context.method_25294(x1 + 4, y, x2 - 4, y + rowH, withAlpha(style.accent(), 74));
            context.method_51439(tr, class_2561.method_43470(suggestion), x1 + 10, y + 5, style.textMain(), false);
            suggestionRects.add(new SuggestionRect(x1 + 4, y, x2 - 4, y + rowH, suggestion));
            y += rowH;
        }
    }

    /**
     * Used by Tab to fill the focused name field with the top suggestion. It returns false when
     * the field is not a name field or there is nothing to suggest, which lets Tab move focus
     * instead.
     */
    private boolean acceptFirstPlayerSuggestion() {
        if (activeInput < 0 || activeInput >= dialog.inputs.size()) return false;
        BridgeInput input = dialog.inputs.get(activeInput);
        if (!isPlayerNameInput(input)) return false;
        List<String> suggestions = playerNameSuggestions(input, 1);
        if (suggestions.isEmpty()) return false;
        applyPlayerSuggestion(suggestions.get(0));
        return true;
    }

    /**
     * Replaces the whole focused value, truncated to maxLength; a non-positive maxLength is
     * treated as 24. Null or blank suggestions are ignored.
     */
    private void applyPlayerSuggestion(String value) {
        if (activeInput < 0 || activeInput >= dialog.inputs.size() || value == null || value.isBlank()) return;
        BridgeInput input = dialog.inputs.get(activeInput);
        int maxLength = Math.max(1, input.maxLength <= 0 ? 24 : input.maxLength);
        input.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Decides whether the field gets name suggestions. Secret fields never do, and an explicit
     * type of player, nick or nickname always does. Otherwise the key and label are searched:
     * password, reason or comment words exclude the field before any name or target word can
     * include it.
     */
    private boolean isPlayerNameInput(BridgeInput input) {
        if (input == null || input.secret) return false;
        String explicit = input.type == null ? "" : input.type.trim().toLowerCase(Locale.ROOT);
        if (explicit.equals("player") || explicit.equals("nick") || explicit.equals("nickname")) return true;
        String text = ((input.key == null ? "" : input.key) + " " + (input.label == null ? "" : input.label)).toLowerCase(Locale.ROOT).replace('ё', 'е');
        if (text.contains("password") || text.contains("парол") || text.contains("причин") || text.contains("comment") || text.contains("коммент")) return false;
        return text.contains("ник") || text.contains("игрок") || text.contains("цель") || text.contains("player") || text.contains("target") || text.contains("name");
    }

    /**
     * Builds suggestions from the names of the entries returned by method_18456 on field_1687.
     * Names are deduplicated ignoring case, keeping the first spelling, then sorted, filtered by
     * the typed value and cut to limit. Any exception yields an empty list.
     */
    private List<String> playerNameSuggestions(BridgeInput input, int limit) {
        List<String> names = new ArrayList<>();
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1687 == null) return names;
            for (class_742 player : client.field_1687.method_18456()) {
                if (player == null || player.method_5477() == null) continue;
                String name = player.method_5477().getString();
                if (name == null || name.isBlank()) continue;
                if (names.stream().anyMatch(existing -> existing.equalsIgnoreCase(name))) continue;
                names.add(name);
            }
        } catch (Exception ignored) {
            return List.of();
        }

        String prefix = input == null || input.value == null ? "" : input.value.trim().toLowerCase(Locale.ROOT);
        // Ordering: names that start with the typed prefix first, then names that contain it, then
        // the rest, each group alphabetical ignoring case. Example: prefix "al" with Bob, Sal,
        // alex and Alan sorts to Alan, alex, Sal, Bob.
        names.sort((a, b) -> {
            String al = a.toLowerCase(Locale.ROOT);
            String bl = b.toLowerCase(Locale.ROOT);
            boolean as = !prefix.isBlank() && al.startsWith(prefix);
            boolean bs = !prefix.isBlank() && bl.startsWith(prefix);
            if (as != bs) return as ? -1 : 1;
            boolean ac = prefix.isBlank() || al.contains(prefix);
            boolean bc = prefix.isBlank() || bl.contains(prefix);
            if (ac != bc) return ac ? -1 : 1;
            return a.compareToIgnoreCase(b);
        });

        // Names that do not contain the prefix are dropped, and a name equal to the typed value
        // (ignoring case) is hidden. Continuing the example, Bob is dropped and the result is
        // Alan, alex, Sal. A limit below 1 is treated as 1.
        List<String> result = new ArrayList<>();
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (!prefix.isBlank() && !lower.contains(prefix)) continue;
            if (input != null && input.value != null && name.equalsIgnoreCase(input.value.trim())) continue;
            result.add(name);
            if (result.size() >= Math.max(1, limit)) break;
        }
        return result;
    }

    /**
     * An explicit template wins after alias mapping. An unknown or blank template falls back to
     * inference from the dialog.
     */
    private DialogStyle resolveStyle() {
        String key = normalizeTemplate(dialog.template);
        if (key.isBlank()) key = inferTemplate();
        return styleFor(key);
    }

    /**
     * Infers a template from the lower-cased id, title and body. The checks run in order and the
     * first hit wins: an id of vote_result_x yields result before the vote test, and
     * thief_backstab must be tested before the generic thief check, which would otherwise catch
     * it. Several branches switch to black_seal when hasDangerButton finds a danger-like button.
     */
    private String inferTemplate() {
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.toLowerCase(Locale.ROOT);
        String body = dialog.body == null ? "" : dialog.body.toLowerCase(Locale.ROOT);

        if (id.startsWith("vote_result") || title.contains("итог") || title.contains("результат")) {
            return "result";
        }
        if (id.startsWith("vote_") || title.contains("голосован")) {
            return "vote";
        }
        if (id.equals("clan_nj") || id.startsWith("secret_clan_invite") || id.startsWith("secret_clan_rename")
                || id.startsWith("secret_clan_accept") || id.startsWith("secret_clan_create")
                || id.startsWith("secret_clan_join") || id.startsWith("secret_clan_spy")
                || title.contains("тайн") || title.contains("клятв")) {
            return "secret_oath";
        }
        if (id.contains("male") || id.contains("m_menu") || title.contains("m-меню") || title.contains("мужск")) {
            return "male_menu";
        }
        if (id.startsWith("thief_gift") || id.equals("secret_clan_thief_gift") || title.contains("теневое письмо")) {
            return "shadow_letter";
        }
        if (id.equals("thief_backstab")) {
            return "shadow_form";
        }
        if (id.startsWith("thief_") || id.contains("thief") || title.contains("теневая записка")) {
            return hasDangerButton() ? "black_seal" : "shadow_notice";
        }
        if (id.startsWith("sealed_territory_") || id.contains("sealed_territory")
                || id.contains("zapr_ter") || title.contains("печать") || title.contains("запечат")) {
            return hasDangerButton() ? "black_seal" : "buried_seal";
        }
        if (id.startsWith("secret_clan_") || title.contains("тайное общество")) {
            return hasDangerButton() ? "black_seal" : "secret_oath";
        }
        if (id.startsWith("matriach_") || title.contains("матриархат")) {
            return "matriach_letter";
        }
        if (id.startsWith("rabbit_") || id.startsWith("homelander_") || id.startsWith("starlight_")
                || title.contains("письмо") || title.contains("наследие")) {
            return "letter";
        }
        if (hasDangerButton() || title.contains("удал") || title.contains("расформ")
                || body.contains("нельзя отменить")) {
            return "danger";
        }
        // For the remaining dialogs: any input makes a form; a menu is recognised by id or title
        // words or by five or more buttons; at most two buttons with a non-blank body make a
        // confirmation.
        if (!dialog.inputs.isEmpty()) return "form";
        if (id.contains("visual") || title.contains("визуаль") || id.contains("control")
                || title.contains("управлен") || dialog.buttons.size() >= 5) {
            return "menu";
        }
        if (dialog.buttons.size() <= 2 && !body.isBlank()) return "confirm";
        return "default";
    }

    /**
     * True when any button has kind danger or a label containing one of four Russian word stems.
     * Null buttons are skipped.
     */
    private boolean hasDangerButton() {
        for (BridgeButton button : dialog.buttons) {
            String kind = button == null || button.kind == null ? "" : button.kind.toLowerCase(Locale.ROOT);
            String label = button == null || button.label == null ? "" : button.label.toLowerCase(Locale.ROOT);
            if (kind.equals("danger") || label.contains("удал") || label.contains("снести")
                    || label.contains("расформ") || label.contains("лишить")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps template aliases to the keys that styleFor and inferTemplate use. Keys not listed map
     * to an empty string, so resolveStyle infers a template instead. Example: poll becomes vote,
     * and sealed becomes buried_seal.
     */
    private String normalizeTemplate(String value) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (raw) {
            case "menu", "main_menu", "category", "categories", "emc", "emc_menu" -> "menu";
            case "male_menu" -> "male_menu";
            case "form", "input", "password" -> "form";
            case "danger", "delete", "critical" -> "danger";
            case "confirm", "warning", "warn" -> "confirm";
            case "secret", "secret_oath", "black_seal", "default" -> raw;
            case "shadow" -> "shadow_notice";
            case "clan" -> "secret_oath";
            case "sealed", "buried_seal" -> "buried_seal";
            case "shadow_letter", "shadow_notice", "shadow_form" -> raw;
            case "letter", "story", "gift" -> "letter";
            case "matriach_letter" -> raw;
            case "vote", "poll" -> "vote";
            case "result", "done", "summary" -> "result";
            default -> "";
        };
    }

    /**
     * Returns the palette for a template key. Unknown keys, including menu, confirm and letter,
     * get the default light palette but keep their own key, so isSecretTemplate still sees the
     * real key.
     */
    private DialogStyle styleFor(String key) {
        return switch (key) {
            case "male_menu" -> pastelStyle("male_menu", "EMC M", 0xD8132238, 0xE4091528,
                    0xFF78D8FF, 0xFFEAF8FF, 0xFFF7FCFF, 0xFFEFF9FF, 0xFFDCEEFF,
                    0xFFFFFFFF, 0xFFEFF9FF);
            case "danger" -> pastelStyle("danger", "EMC", 0xD82B1924, 0xE4170D14,
                    0xFFEAB6CB, 0xFFFCE8F1, 0xFFFFF8FB, 0xFFFFEFF5, 0xFFF7DFEA,
                    0xFFFFFDFE, 0xFFFFF2F7);
            case "secret" -> secretStyle("secret", "ТАЙНЫЙ ЗНАК",
                    0xE50A0810, 0xEE040306,
                    0xFFB58A52, 0xFF241821, 0xFF140D13, 0xFF1B1118, 0xFF110B10,
                    0xFFDEC9A2, 0xFFEFE4CA, 0xFF9F8A70, 0xFF21171E,
                    0xFF120B0F, 0xFF34232B, 0xFF1A1217);
            case "secret_oath" -> secretStyle("secret_oath", "ТАЙНЫЙ ЗНАК",
                    0xE5090810, 0xF0030205,
                    0xFFC8A16B, 0xFF281A24, 0xFF150D12, 0xFF20131B, 0xFF130C11,
                    0xFFE7D6B5, 0xFFF5ECD9, 0xFFB8A07A, 0xFF251920,
                    0xFF130B10, 0xFF3A2830, 0xFF1B1217);
            case "shadow_letter" -> secretStyle("shadow_letter", "ТЕНЕВОЕ ПИСЬМО",
                    0xE5090810, 0xF0040307,
                    0xFFD0AD75, 0xFF221923, 0xFF120C11, 0xFF1C1219, 0xFF10090D,
                    0xFFF0E2C2, 0xFFFFF3DE, 0xFFB89F7A, 0xFF22171E,
                    0xFF120A0F, 0xFF37272E, 0xFF181116);
            case "shadow_notice" -> secretStyle("shadow_notice", "ТЕНЕВАЯ ЗАПИСКА",
                    0xE4080710, 0xEF030306,
                    0xFFBC9662, 0xFF201721, 0xFF100A10, 0xFF191118, 0xFF0E090D,
                    0xFFEAD7B2, 0xFFF8EBCB, 0xFFAD936A, 0xFF21161D,
                    0xFF120A0E, 0xFF32242B, 0xFF171015);
            case "buried_seal" -> secretStyle("buried_seal", "ПОДЗЕМНАЯ ПЕЧАТЬ",
                    0xE4070810, 0xF0020305,
                    0xFF9E8971, 0xFF1B171C, 0xFF0E0B0F, 0xFF161217, 0xFF0C090D,
                    0xFFDAD1C2, 0xFFECE5D9, 0xFF9E9487, 0xFF1C171B,
                    0xFF0F0B0E, 0xFF2B252A, 0xFF151014);
            case "black_seal" -> secretStyle("black_seal", "ЧЁРНАЯ ПЕЧАТЬ",
                    0xEA07070A, 0xF1030305,
                    0xFFC84E57, 0xFF241218, 0xFF12080B, 0xFF1A0D12, 0xFF0E0608,
                    0xFFE9DED2, 0xFFF1E6D8, 0xFFB79A7C, 0xFF230F14,
                    0xFF11070A, 0xFF3B171E, 0xFF1A0B10);
            case "shadow_form" -> secretStyle("shadow_form", "ТЕНЕВОЙ ПРИКАЗ",
                    0xE4080710, 0xEF030306,
                    0xFF7A8BA8, 0xFF1E2026, 0xFF0D0F13, 0xFF171A20, 0xFF0B0D10,
                    0xFFE4DED3, 0xFFF0E7DA, 0xFFB0A394, 0xFF1B1E24,
                    0xFF0B0D10, 0xFF2B303A, 0xFF151820);
            case "matriach_letter" -> pastelStyle("matriach_letter", "БОЛЬШАЯ СЕСТРА", 0xDA2A1722, 0xE6150B12,
                    0xFFFF8FC8, 0xFFFFEAF4, 0xFFFFFBFD, 0xFFFFF2F8, 0xFFF8DCEB,
                    0xFFFFFFFF, 0xFFFFF0F7);
            case "vote", "result" -> pastelStyle(key, "EMC", 0xD82A1B27, 0xE4180E16,
                    0xFFEFB8D0, 0xFFFDEAF3, 0xFFFFFAFC, 0xFFFFF1F7, 0xFFF8E2EC,
                    0xFFFFFDFE, 0xFFFFF3F8);
            case "form" -> pastelStyle("form", "EMC", 0xD82A1B27, 0xE4180E16,
                    0xFFEFBAD1, 0xFFFDECF4, 0xFFFFFBFD, 0xFFFFF3F8, 0xFFF9E4EE,
                    0xFFFFFFFF, 0xFFFFF5F9);
            default -> pastelStyle((key == null || key.isBlank()) ? "default" : key, "EMC",
                    0xD82A1B27, 0xE4180E16,
                    0xFFEFB8D0, 0xFFFDEBF4, 0xFFFFFAFC, 0xFFFFF2F7, 0xFFF8E2EC,
                    0xFFFFFDFE, 0xFFFFF4F8);
        };
    }

    /**
     * Builds a light palette. The arguments land positionally in DialogStyle: the parameter named
     * accent fills the record's border, and cardTop and cardBottom fill innerTop and innerBottom.
     * The record's accent, text colours and card colours are the same fixed values for every light
     * style.
     */
    private DialogStyle pastelStyle(
            String key,
            String badge,
            int overlayTop,
            int overlayBottom,
            int accent,
            int panelTop,
            int panelBottom,
            int cardTop,
            int cardBottom,
            int buttonTop,
            int buttonBottom
    ) {
        return new DialogStyle(
                key,
                badge,
                overlayTop,
                overlayBottom,
                accent,
                panelTop,
                panelBottom,
                cardTop,
                cardBottom,
                0xFFEFB8D0,
                0xFF3F2D37,
                0xFF6F5866,
                0x66FFFFFF,
                0x4CEFB8D0,
                buttonTop,
                buttonBottom
        );
    }

    /**
     * Builds a dark palette, passing every colour straight through in record order.
     */
    private DialogStyle secretStyle(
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
        return new DialogStyle(
                key,
                badge,
                overlayTop,
                overlayBottom,
                border,
                panelTop,
                panelBottom,
                innerTop,
                innerBottom,
                accent,
                textMain,
                textMuted,
                cardTop,
                cardBottom,
                buttonTop,
                buttonBottom
        );
    }

    /**
     * Keys treated as dark templates. Each gets the dark variant of the background, panel, card,
     * input and button drawing.
     */
    private boolean isSecretTemplate(String key) {
        return key != null && (
                key.equals("secret")
                        || key.equals("secret_oath")
                        || key.equals("shadow_letter")
                        || key.equals("shadow_notice")
                        || key.equals("shadow_form")
                        || key.equals("buried_seal")
                        || key.equals("black_seal")
        );
    }

    private boolean isSecretTemplate(DialogStyle style) {
        return style != null && isSecretTemplate(style.key());
    }

    /**
     * Draws the full-screen backdrop. Dark templates get a near-black fill, the overlay gradient,
     * a faint accent halo, edge bands and 8 moving sparks. Light templates get a lighter fill, the
     * gradient, moving petals and tinted edge bands.
     */
    private void drawUnifiedBackground(class_332 context, DialogStyle style) {
        if (isSecretTemplate(style)) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB8000000);
            SpaosiDialogSkin.fillVerticalGradient(
                    context,
                    0,
                    0,
                    this.field_22789,
                    this.field_22790,
                    style.overlayTop(),
                    style.overlayBottom()
            );

            int haloW = Math.max(180, this.field_22789 / 3);
            int haloH = Math.max(120, this.field_22790 / 4);
            int haloX1 = this.field_22789 / 2 - haloW / 2;
            int haloY1 = this.field_22790 / 2 - haloH / 2;
            int haloX2 = haloX1 + haloW;
            int haloY2 = haloY1 + haloH;
            context.method_25294(haloX1, haloY1, haloX2, haloY2, withAlpha(style.accent(), 14));

            int bandX = Math.max(26, this.field_22789 / 8);
            int bandY = Math.max(24, this.field_22790 / 8);
            context.method_25294(0, 0, this.field_22789, bandY, 0x26000000);
            context.method_25294(0, this.field_22790 - bandY, this.field_22789, this.field_22790, 0x36000000);
            context.method_25294(0, 0, bandX, this.field_22790, 0x20000000);
            context.method_25294(this.field_22789 - bandX, 0, this.field_22789, this.field_22790, 0x20000000);

            for (int i = 0; i < 8; i++) {
                // Spark positions advance with ticks and wrap with floorMod over a range 64 px
                // wider than the screen, shifted 32 px left, so sparks enter and leave off-screen.
                // Example: i = 1, ticks 10 and width 400 give floorMod(137 + 20, 464) - 32 = 125.
                int x = Math.floorMod((i * 137) + ticks * (i % 3 + 1), Math.max(1, this.field_22789 + 64)) - 32;
                int y = Math.floorMod((i * 83) + (ticks / 4) * (i % 2 + 1), Math.max(1, this.field_22790 + 48)) - 24;
                int spark = (i % 2 == 0) ? withAlpha(style.accent(), 20) : 0x14FFFFFF;
                context.method_25294(x, y + 2, x + 9, y + 3, spark);
                context.method_25294(x + 3, y, x + 6, y + 6, spark);
            }
            return;
        }

        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x7A000000);
        SpaosiDialogSkin.fillVerticalGradient(
                context,
                0,
                0,
                this.field_22789,
                this.field_22790,
                style.overlayTop(),
                style.overlayBottom()
        );

        // The petal count grows with screen area, one per 90000 square pixels, within 5..14.
        // Example: 1920x1080 gives 23, capped to 14; 854x480 gives 4, raised to 5.
        int count = SpaosiDialogSkin.clamp((this.field_22789 * this.field_22790) / 90000, 5, 14);
        for (int i = 0; i < count; i++) {
            int x = Math.floorMod((i * 113) + ticks * (i % 2 + 1), Math.max(1, this.field_22789 + 48)) - 24;
            int y = Math.floorMod((i * 67) + (ticks / 3) * (i % 2 + 1), Math.max(1, this.field_22790 + 36)) - 18;
            int petal = i % 3 == 0 ? 0x36F2B8CC : i % 3 == 1 ? 0x2EFFDCE8 : 0x28FFFFFF;
            context.method_25294(x + 1, y, x + 7, y + 1, petal);
            context.method_25294(x, y + 1, x + 8, y + 3, petal);
            context.method_25294(x + 2, y + 3, x + 6, y + 4, petal);
        }

        int bandX = Math.max(18, this.field_22789 / 9);
        int bandY = Math.max(18, this.field_22790 / 8);
        context.method_25294(0, 0, this.field_22789, bandY, 0x24190F16);
        context.method_25294(0, this.field_22790 - bandY, this.field_22789, this.field_22790, 0x2A120A10);
        context.method_25294(0, 0, bandX, this.field_22790, 0x1A20121B);
        context.method_25294(this.field_22789 - bandX, 0, this.field_22789, this.field_22790, 0x1A20121B);
    }

    /**
     * Draws the panel in layers from the outside in: shadow, tinted frames, the panel gradient, an
     * inset inner gradient, then thin lines near the top and bottom edges. Dark templates also add
     * a glow under the top edge.
     */
    private void drawUnifiedPanel(class_332 context, int x1, int y1, int x2, int y2, DialogStyle style) {
        if (isSecretTemplate(style)) {
            context.method_25294(x1 - 18, y1 - 18, x2 + 18, y2 + 18, 0x19000000);
            context.method_25294(x1 - 8, y1 - 8, x2 + 8, y2 + 8, withAlpha(style.border(), 54));
            context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, withAlpha(style.accent(), 72));
            SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, style.panelTop(), style.panelBottom());
            SpaosiDialogSkin.fillVerticalGradient(
                    context,
                    x1 + 8,
                    y1 + 8,
                    x2 - 8,
                    y2 - 8,
                    style.innerTop(),
                    style.innerBottom()
            );

            int topGlowH = Math.max(18, (y2 - y1) / 12);
            int topGlowW = Math.max(120, (x2 - x1) / 3);
            // The glow is a third of the panel width (at least 120 px), centred, and fades from
            // alpha 34 to 0.
            int topGlowX1 = (x1 + x2 - topGlowW) / 2;
            int topGlowX2 = topGlowX1 + topGlowW;
            SpaosiDialogSkin.fillVerticalGradient(
                    context,
                    topGlowX1,
                    y1 + 10,
                    topGlowX2,
                    y1 + 10 + topGlowH,
                    withAlpha(style.accent(), 34),
                    withAlpha(style.accent(), 0)
            );
            context.method_25294(x1 + 12, y1 + 12, x2 - 12, y1 + 13, withAlpha(0xFFFFFF, 34));
            context.method_25294(x1 + 12, y2 - 13, x2 - 12, y2 - 12, withAlpha(style.accent(), 34));
            return;
        }

        context.method_25294(x1 - 10, y1 - 10, x2 + 10, y2 + 10, 0x16000000);
        context.method_25294(x1 - 5, y1 - 5, x2 + 5, y2 + 5, withAlpha(style.accent(), 78));
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0xB8FFFFFF);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, style.panelTop(), style.panelBottom());
        SpaosiDialogSkin.fillVerticalGradient(
                context,
                x1 + 6,
                y1 + 6,
                x2 - 6,
                y2 - 6,
                style.innerTop(),
                style.innerBottom()
        );
        context.method_25294(x1 + 8, y1 + 8, x2 - 8, y1 + 9, 0x74FFFFFF);
        context.method_25294(x1 + 8, y2 - 9, x2 - 8, y2 - 8, withAlpha(style.accent(), 54));
    }

    private void drawUnifiedDivider(class_332 context, int x1, int y, int x2, DialogStyle style) {
    }

    /**
     * Draws a card frame and gradient. Dark templates get a two-colour frame; light ones get a
     * single accent frame.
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
     * Keeps the end of the text and marks the cut with a leading "...". Leading characters are
     * removed one at a time until the whole string, prefix included, fits maxWidth.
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
     * Shows the end of the value so the typing position stays visible, with the caret counted in
     * the width. Leading characters are removed until the rest fits, without any ellipsis.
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
     * Draws the label 13 px above the box, inside the gap reserved by inputLabelGap, then the
     * visible tail of the value at least 5 px below the top edge. Dark templates use style
     * colours; light ones draw the label on a light tag and use fixed fills.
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

    /**
     * Draws the close button. Hover swaps in lighter fills and the accent border, and dark
     * templates replace the fixed light colours with dark ones.
     */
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
        int textY = y1 + Math.max(1, (y2 - y1 - 9) / 2) + 1;
        drawTextCentered(context, tr, "\u00d7", (x1 + x2) / 2, textY, style.textMain());
    }

    /**
     * Built the same way as the close button, but with a centred text label.
     */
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
     * The back control appears only when backAction is non-blank; parse and inferBackAction fill
     * it.
     */
    private boolean shouldShowBackButton() {
        return dialog.backAction != null && !dialog.backAction.isBlank();
    }

    /**
     * Draws one dialog button and records its hit box. A locked button is styled as ghost and
     * drawn inactive with a lock glyph. A button is active only when it is unlocked and has an
     * action or a url, and a blank kind is derived from the label by classifyBridgeButton.
     */
    private void drawUnifiedButton(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, int mouseX, int mouseY, DialogStyle style) {
        boolean hover = mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        boolean locked = isLockedButton(button);
        boolean active = !locked && ((button.action != null && !button.action.isBlank()) || (button.url != null && !button.url.isBlank()));
        String kind = locked ? "ghost" : button.kind == null || button.kind.isBlank() ? classifyBridgeButton(button) : button.kind.toLowerCase(Locale.ROOT);

        if (isSecretTemplate(style)) {
            int accent = switch (kind) {
                case "primary" -> style.accent();
                case "danger" -> -3646360;
                case "ghost" -> style.border();
                default -> -7572909;
            };
            // Inactive buttons ignore hover: border and fill stay on fixed dim colours.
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
            // The lock glyph is stripped from the label and redrawn 21 px from the right edge.
            if (locked) label = label.replace("\ud83d\udd12", "").trim();
            String safeLabel = SpaosiDialogSkin.ellipsize(tr, label, Math.max(24, x2 - x1 - 14));
            int textColor = active ? style.textMain() : -7437966;
            int textY = y1 + Math.max(1, (y2 - y1 - 9) / 2) + 1;
            drawTextCentered(context, tr, safeLabel, (x1 + x2) / 2, textY, textColor);
            if (locked) {
                context.method_51433(tr, "\ud83d\udd12", x2 - 21, y1 + 7, style.textMuted(), false);
            }
            // Locked buttons still get a box; submit ignores them when they are clicked.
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
     * Derives a kind from label substrings in three groups checked in order: danger, then ghost,
     * then primary. The first group with a hit wins, and anything else is secondary. Because of
     * the order, a label matching both the danger and the primary group is danger.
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
     * Centres by measured width: x = centerX - width/2. Example: a 40 px string at centerX 200
     * starts at 180.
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
     * Replaces the alpha byte and keeps the RGB bits. Example: withAlpha(0xFFEFB8D0, 70) gives
     * 0x46EFB8D0. Only the low 8 bits of alpha are used, so 256 becomes 0.
     */
    private int withAlpha(int argb, int alpha) {
        return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Draws a themed dialog with a pulsing glow, 12 animated dashes, an optional close button, a
     * fixed Latin header, the title, a clipped body and a single row of buttons, recording hit
     * boxes as it goes.
     */
    private void renderHomelanderGiftDialog(class_332 context, class_327 tr, int mouseX, int mouseY) {
        SpaosiDialogSkin.fillVerticalGradient(context, 0, 0, field_22789, field_22790, -318634222, -250609148);

        // Panel width stays within 330..520 px. Height is the screen minus 42, clamped to
        // 276..370, then capped at the screen minus 34. Example: a screen height of 400 gives
        // min(366, max(276, 358)) = 358.
        int w = Math.min(520, Math.max(330, field_22789 - 56));
        int h = Math.min(field_22790 - 34, Math.max(276, Math.min(370, field_22790 - 42)));
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        // The sine swings the glow's alpha between 6 and 38.
        int pulse = (int) (Math.sin(ticks * 0.12) * 16 + 22);
        context.method_25294(x1 - 12, y1 - 12, x2 + 12, y2 + 12, (pulse << 24) | 0x241218);
        context.method_25294(x1 - 6, y1 - 6, x2 + 6, y2 + 6, -1072946870);
        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, -677044706);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, -200731866, -199621368);
        context.method_25294(x1 + 7, y1 + 7, x2 - 7, y1 + 9, -940392114);
        context.method_25294(x1 + 7, y2 - 9, x2 - 7, y2 - 7, -1213915618);

        // Drifting sparks across the panel
        for (int i = 0; i < 12; i++) {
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

        // Body lines fill the card in 12 px steps. When more lines exist than fit, the last
        // visible one gets " ..." appended and is ellipsized.
        List<String> lines = wrap(tr, dialog.body, Math.max(100, bodyX2 - bodyX1 - 30));
        int maxLines = Math.max(1, (bodyY2 - bodyY1 - 22) / 12);
        int lineY = bodyY1 + 12;
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            String line = lines.get(i);
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = SpaosiDialogSkin.ellipsize(tr, line + " ...", bodyX2 - bodyX1 - 30);
            }
            int color = line.toLowerCase(Locale.ROOT).contains("\u0441\u0438\u043b\u0430") ? -5976 : -1511945;
            context.method_51439(tr, class_2561.method_43470(line), bodyX1 + 15, lineY, color, false);
            lineY += 12;
        }

        int count = Math.max(1, dialog.buttons.size());
        int gap = 10;
        int bw = Math.min(250, w - 92);
        int bh = 32;
        int startY = y2 - 58;
        // All buttons share one row of equal width, centred as a group; a single button is centred
        // directly.
        int totalW = count == 1 ? bw : bw * count + gap * (count - 1);
        int startX = field_22789 / 2 - totalW / 2;
        for (int i = 0; i < dialog.buttons.size(); i++) {
            BridgeButton button = dialog.buttons.get(i);
            int bx1 = count == 1 ? field_22789 / 2 - bw / 2 : startX + i * (bw + gap);
            int by1 = startY;
            int bx2 = bx1 + bw;
            int by2 = by1 + bh;
            boolean hover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by1 && mouseY <= by2;
            drawHomelanderButton(context, tr, button, bx1, by1, bx2, by2, hover);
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
     * Draws a letter-style dialog: a decorated frame, 11 drifting drawTinyCarrot sprites, two
     * drawRabbitSeal figures, an optional close button, a header, and the title with two emoji
     * removed. Below come a clipped body, stacked inputs with a placeholder, and the buttons, with
     * hit boxes recorded.
     */
    private void renderRabbitLetterDialog(class_332 context, class_327 textRenderer, int mouseX, int mouseY) {
        SpaosiDialogSkin.fillVerticalGradient(context, 0, 0, field_22789, field_22790, -686091512, -536476413);

        int maxW = field_22789 - 58;
        int w = Math.min(500, Math.max(318, maxW));
        int h = Math.min(field_22790 - 34, Math.max(286, Math.min(356, field_22790 - 42)));
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        int pulse = (int) (8.0 + Math.sin(ticks * 0.055) * 8.0);
        context.method_25294(x1 - 10, y1 - 10, x2 + 10, y2 + 10, 0x42000000 | (pulse + 18) << 8);
        context.method_25294(x1 - 6, y1 - 6, x2 + 6, y2 + 6, -1199285720);
        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, -421679257);

        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, -533088, -1524110);
        context.method_25294(x1 + 6, y1 + 6, x2 - 6, y2 - 6, 1275068415);
        context.method_25294(x1 + 9, y1 + 9, x2 - 9, y1 + 11, -1250276581);
        context.method_25294(x1 + 9, y2 - 11, x2 - 9, y2 - 9, -1503972074);
        context.method_25294(x1 + 9, y1 + 9, x1 + 11, y2 - 9, -1703261413);
        context.method_25294(x2 - 11, y1 + 9, x2 - 9, y2 - 9, -1703261413);

        for (int i = 0; i < 11; i++) {
            int ox = (i * 43 + ticks / 3) % Math.max(1, w - 32);
            int oy = (i * 29 + ticks / 5) % Math.max(1, h - 36);
            drawTinyCarrot(context, x1 + 16 + ox, y1 + 18 + oy, 53);
        }
        drawRabbitSeal(context, x1 + 25, y1 + 21, false);
        drawRabbitSeal(context, x2 - 57, y1 + 22, true);

        if (dialog.canClose) {
            int closeSize = 20;
            int cx1 = x2 - closeSize - 14;
            int cy1 = y1 + 13;
            int cx2 = cx1 + closeSize;
            int cy2 = cy1 + closeSize;
            boolean hover = mouseX >= cx1 && mouseX <= cx2 && mouseY >= cy1 && mouseY <= cy2;
            context.method_25294(cx1 - 1, cy1 - 1, cx2 + 1, cy2 + 1, hover ? -4822208 : -1433774803);
            context.method_25294(cx1, cy1, cx2, cy2, hover ? -1464722 : -1916543);
            context.method_51433(textRenderer, "×", cx1 + 7, cy1 + 5, -10866154, false);
            closeRect = new CloseRect(cx1, cy1, cx2, cy2);
        }

        int headerY = y1 + 23;
        context.method_27534(textRenderer, class_2561.method_43470("Письмо из Морковной канцелярии"), field_22789 / 2, headerY, -8961003);

        String title = dialog.title == null || dialog.title.isBlank()
                ? "Большая морковная экспедиция"
                : dialog.title;
        title = title.replace("🐇", "").replace("🥕", "").trim();
        context.method_27534(
            textRenderer,
            class_2561.method_43470(SpaosiDialogSkin.ellipsize(textRenderer, title, w - 118)),
            field_22789 / 2,
            headerY + 18,
            -12901360
        );
        drawLetterDivider(context, x1 + 54, headerY + 34, x2 - 54);

        int bodyX1 = x1 + 34;
        int bodyX2 = x2 - 34;
        int bodyY1 = headerY + 50;
        // The body card shrinks to leave room for the buttons and inputs. Buttons take 54 px when
        // there are several and the panel is at least 390 px wide, else 75 px; inputs take 58 px
        // for the first plus 42 px per extra one. The card keeps at least 54 px of height.
        int buttonAreaH = dialog.buttons.size() > 1 && w >= 390 ? 54 : 75;
        int inputAreaH = dialog.inputs.isEmpty() ? 0 : 58 + Math.max(0, dialog.inputs.size() - 1) * 42;
        int bodyY2 = y2 - buttonAreaH - inputAreaH - 16;
        bodyY2 = Math.max(bodyY1 + 54, bodyY2);

        context.method_25294(bodyX1 - 2, bodyY1 - 2, bodyX2 + 2, bodyY2 + 2, 1668959003);
        context.method_25294(bodyX1, bodyY1, bodyX2, bodyY2, -1073744946);
        List<String> lines = wrap(textRenderer, dialog.body, Math.max(100, bodyX2 - bodyX1 - 30));
        int maxLines = Math.max(1, (bodyY2 - bodyY1 - 22) / 12);
        int lineY = bodyY1 + 12;
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            String line = lines.get(i);
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = SpaosiDialogSkin.ellipsize(textRenderer, line + " ...", bodyX2 - bodyX1 - 30);
            }
            // Lines that start with От: or Кому: get a separate colour.
            int color = line.startsWith("От:") || line.startsWith("Кому:") ? -8697319 : -12965867;
            context.method_51439(textRenderer, class_2561.method_43470(line), bodyX1 + 15, lineY, color, false);
            lineY += 12;
        }

        int cursor = bodyY2 + 11;
        for (int i = 0; i < dialog.inputs.size(); i++) {
            BridgeInput input = dialog.inputs.get(i);
            int bx1 = bodyX1 + 10;
            int bx2 = bodyX2 - 10;
            int by1 = cursor + 16;
            int by2 = by1 + 28;
            boolean active = i == activeInput;
            String label = input.label == null || input.label.isBlank() ? "Имя" : input.label;
            context.method_51439(textRenderer, class_2561.method_43470(label), bx1, by1 - 13, -9945067, false);
            context.method_25294(bx1 - 2, by1 - 2, bx2 + 2, by2 + 2, active ? -23986 : -6593232);
            SpaosiDialogSkin.fillVerticalGradient(context, bx1, by1, bx2, by2, active ? -3633 : -6729, active ? -9827 : -1326716);
            context.method_25294(bx1 + 2, by1 + 2, bx2 - 2, by1 + 3, 2013265919);
            String visible = input.secret ? "•".repeat(Math.max(0, input.value.length())) : input.value;
            // An empty visible value shows a placeholder in a faded colour, and the blinking caret
            // is then drawn separately at the start.
            boolean placeholder = visible == null || visible.isBlank();
            if (placeholder) {
                visible = "Нажми сюда и введи имя кролика";
            }
            int textColor = placeholder ? -1434825957 : -13689587;
            String shown = placeholder ? visible : inputTextViewport(textRenderer, visible, Math.max(40, bx2 - bx1 - 18), active);
            context.method_51439(textRenderer, class_2561.method_43470(shown), bx1 + 8, by1 + 10, textColor, false);
            if (active && placeholder && (ticks / 12) % 2 == 0) {
                context.method_51439(textRenderer, class_2561.method_43470("_"), bx1 + 8, by1 + 10, -13689587, false);
            }
            inputRects.add(new InputRect(bx1, by1, bx2, by2));
            cursor = by2 + 10;
        }

        int count = Math.max(1, dialog.buttons.size());
        int gap = 10;
        // Buttons stack vertically when the panel is narrower than 390 px or there is only one
        // button. Otherwise they sit in one row, each at most 190 px wide.
        boolean stacked = w < 390 || count == 1;
        int bw = stacked ? Math.min(230, w - 92) : Math.min(190, (w - 84 - gap) / 2);
        int bh = 30;
        int startY = stacked ? y2 - 70 : y2 - 47;
        int totalW = stacked ? bw : bw * count + gap * (count - 1);
        int startX = field_22789 / 2 - totalW / 2;
        for (int i = 0; i < dialog.buttons.size(); i++) {
            BridgeButton button = dialog.buttons.get(i);
            int bx1 = stacked ? field_22789 / 2 - bw / 2 : startX + i * (bw + gap);
            int by1 = stacked ? startY + i * (bh + 7) : startY;
            int bx2 = bx1 + bw;
            int by2 = by1 + bh;
            boolean hover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by1 && mouseY <= by2;
            drawRabbitLetterButton(context, textRenderer, button, bx1, by1, bx2, by2, hover);
            buttonRects.add(new ButtonRect(bx1, by1, bx2, by2, button));
        }
    }

    /**
     * A kind of ghost gets muted colours. Anything else, including a null kind, uses the main
     * colours.
     */
    private void drawRabbitLetterButton(
        class_332 context,
        class_327 textRenderer,
        BridgeButton button,
        int x1,
        int y1,
        int x2,
        int y2,
        boolean hover
    ) {
        String kind = button == null || button.kind == null ? "primary" : button.kind.toLowerCase(Locale.ROOT);
        boolean ghost = kind.equals("ghost");
        int border = ghost ? -7707846 : -6399205;
        int top = ghost ? (hover ? -1452621 : -2572655) : (hover ? -19363 : -1009347);
        int bottom = ghost ? (hover ? -3299732 : -4617134) : (hover ? -2590942 : -4432362);

        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, 872415232);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, top, bottom);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, 1442840575);

        String label = button == null || button.label == null ? "" : button.label;
        String safe = SpaosiDialogSkin.ellipsize(textRenderer, label, Math.max(40, x2 - x1 - 18));
        context.method_27534(textRenderer, class_2561.method_43470(safe), (x1 + x2) / 2, y1 + 10, ghost ? -11914980 : -3630);
    }

    /**
     * Draws a rule with two drawTinyCarrot sprites near its ends.
     */
    private void drawLetterDivider(class_332 context, int x1, int y, int x2) {
        context.method_25294(x1, y, x2, y + 1, -1216722149);
        context.method_25294(x1 + 22, y + 3, x2 - 22, y + 4, 1442840575);
        drawTinyCarrot(context, x1 + 8, y - 2, 221);
        drawTinyCarrot(context, x2 - 18, y - 2, 221);
    }

    /**
     * Draws a small figure from filled rectangles; mirrored moves the two ear strips to the other
     * side.
     */
    private void drawRabbitSeal(class_332 context, int x, int y, boolean mirrored) {
        int earA = mirrored ? x + 22 : x + 7;
        int earB = mirrored ? x + 14 : x + 18;
        context.method_25294(earA, y, earA + 4, y + 15, -1055536);
        context.method_25294(earA + 1, y + 2, earA + 3, y + 13, -1463879);
        context.method_25294(earB, y + 2, earB + 4, y + 16, -1055536);
        context.method_25294(earB + 1, y + 4, earB + 3, y + 14, -1463879);

        context.method_25294(x + 7, y + 13, x + 29, y + 32, -1055536);
        context.method_25294(x + 10, y + 17, x + 26, y + 29, -2328);
        context.method_25294(x + 13, y + 21, x + 15, y + 23, -12834794);
        context.method_25294(x + 22, y + 21, x + 24, y + 23, -12834794);
        context.method_25294(x + 18, y + 25, x + 20, y + 27, -1732697);
        context.method_25294(x + 2, y + 27, x + 35, y + 35, 1438018368);
    }

    /**
     * Draws a four-rectangle sprite with the given alpha, clamped to 0..255 and placed in the top
     * byte of each colour.
     */
    private void drawTinyCarrot(class_332 context, int x, int y, int alpha) {
        int a = Math.max(0, Math.min(255, alpha)) << 24;
        context.method_25294(x + 1, y + 2, x + 8, y + 5, a | 0xE97823);
        context.method_25294(x + 2, y + 5, x + 7, y + 7, a | 0xC75A18);
        context.method_25294(x + 7, y + 3, x + 10, y + 4, a | 0x4C9A39);
        context.method_25294(x + 8, y + 1, x + 11, y + 2, a | 0x6AB74B);
    }

    /**
     * Draws a dark dialog in two variants, chosen by the id prefix sealed_territory_. It has a
     * fill, a glowing frame, edge lines, floating dots, a close button, a title with a symbol, a
     * centred body, inputs and a row of buttons. Height is fixed at 252 px, or 276 px when there
     * are inputs.
     */
    private void renderSecretClanDialog(class_332 context, class_327 textRenderer, int mouseX, int mouseY) {
        String id = dialog.id == null ? "" : dialog.id;
        boolean sealed = id.startsWith("sealed_territory_");

        context.method_25294(0, 0, field_22789, field_22790, sealed ? -200998128 : -251658240);

        int maxW = field_22789 - 62;
        int w = Math.min(452, Math.max(318, maxW));
        int h = dialog.inputs.isEmpty() ? 252 : 276;
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        int pulse = (int) (Math.sin(ticks * 0.065) * 9.0 + 9.0);
        // The pulse (0..18) is packed into the glow's RGB: all three channels for the sealed
        // variant, only red otherwise.
        int pulseGlow = sealed ? (pulse + 18) << 16 | (pulse + 6) << 8 | (pulse + 40) : pulse << 16;
        context.method_25294(x1 - 8, y1 - 8, x2 + 8, y2 + 8, 0xAA000000 | pulseGlow);
        context.method_25294(x1 - 5, y1 - 5, x2 + 5, y2 + 5, sealed ? -871890154 : -871955708);
        context.method_25294(x1, y1, x2, y2, -100465916);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y2 - 2, -116783352);
        context.method_25294(x1 + 10, y1 + 10, x2 - 10, y2 - 10, -1441723634);

        int edge = sealed ? -14348214 : -12972781;
        int gold = sealed ? -9218376 : -8558782;
        context.method_25294(x1 + 9, y1 + 9, x2 - 9, y1 + 11, edge);
        context.method_25294(x1 + 9, y2 - 11, x2 - 9, y2 - 9, edge);
        context.method_25294(x1 + 9, y1 + 9, x1 + 11, y2 - 9, edge);
        context.method_25294(x2 - 11, y1 + 9, x2 - 9, y2 - 9, edge);
        context.method_25294(x1 + 20, y1 + 18, x2 - 20, y1 + 19, gold);
        context.method_25294(x1 + 20, y2 - 19, x2 - 20, y2 - 18, -14016480);

        for (int i = 0; i < 9; i++) {
            int ox = (i * 47 + ticks / 2) % Math.max(1, w - 28);
            int oy = (i * 31 + ticks / 3) % Math.max(1, h - 34);
            context.method_25294(x1 + 14 + ox, y1 + 17 + oy, x1 + 16 + ox, y1 + 19 + oy, 1144659236);
        }

        if (dialog.canClose) {
            int closeSize = 20;
            int cx1 = x2 - closeSize - 13;
            int cy1 = y1 + 13;
            int cx2 = cx1 + closeSize;
            int cy2 = cy1 + closeSize;
            boolean hover = mouseX >= cx1 && mouseX <= cx2 && mouseY >= cy1 && mouseY <= cy2;
            context.method_25294(cx1, cy1, cx2, cy2, hover ? -1438904298 : 1712392202);
            context.method_51433(textRenderer, "×", cx1 + 7, cy1 + 5, hover ? -10297 : -7570576, false);
            closeRect = new CloseRect(cx1, cy1, cx2, cy2);
        }

        String fallbackTitle = sealed ? "Запечатанная территория" : "Тайное общество";
        String title = dialog.title == null || dialog.title.isBlank() ? fallbackTitle : dialog.title;
        context.method_27534(textRenderer, class_2561.method_43470(title), field_22789 / 2, y1 + 25, sealed ? -1910785 : -1911368);
        context.method_27534(textRenderer, class_2561.method_43470(sealed ? "◆" : "✦"), field_22789 / 2, y1 + 44, sealed ? -7385857 : -9757916);

        int bodyY = y1 + 63;
        int maxTextW = w - 62;
        List<String> lines = wrap(textRenderer, dialog.body, maxTextW);
        for (String line : lines) {
            context.method_27534(textRenderer, class_2561.method_43470(line), field_22789 / 2, bodyY, sealed ? -3160854 : -3621456);
            bodyY += 13;
        }

        // Inputs start at least 10 px under the body, and never higher than 136 px below the panel
        // top.
        int cursor = Math.max(bodyY + 10, y1 + 136);
        for (int i = 0; i < dialog.inputs.size(); i++) {
            BridgeInput input = dialog.inputs.get(i);
            int bx1 = x1 + 46;
            int bx2 = x2 - 46;
            int by1 = cursor + 12;
            int by2 = by1 + 25;
            boolean active = i == activeInput;
            context.method_51433(textRenderer, input.label == null ? "" : input.label, bx1, by1 - 12, sealed ? -7374888 : -7572400, false);
            context.method_25294(bx1 - 1, by1 - 1, bx2 + 1, by2 + 1, active ? (sealed ? -12574614 : -10873056) : (sealed ? -15200220 : -14610412));
            context.method_25294(bx1, by1, bx2, by2, -16448507);
            context.method_25294(bx1 + 1, by1 + 1, bx2 - 1, by2 - 1, active ? -15464437 : -16054520);
            String visible = input.secret ? "•".repeat(Math.max(0, input.value.length())) : input.value;
            String shown = inputTextViewport(textRenderer, visible == null ? "" : visible, Math.max(40, bx2 - bx1 - 18), active);
            context.method_51433(textRenderer, shown, bx1 + 8, by1 + 8, -1911368, false);
            inputRects.add(new InputRect(bx1, by1, bx2, by2));
            cursor = by2 + 12;
        }

        int bw = Math.min(192, w - 90);
        int bh = 29;
        int by = y2 - 50;
        int count = Math.max(1, dialog.buttons.size());
        int gap = 10;
        int totalW = count == 1 ? bw : bw * count + gap * (count - 1);
        // When the row would be wider than the panel minus 54 px, the buttons shrink evenly, but
        // not below 118 px.
        if (totalW > w - 54) {
            bw = Math.max(118, (w - 54 - gap * (count - 1)) / count);
            totalW = bw * count + gap * (count - 1);
        }
        int startX = field_22789 / 2 - totalW / 2;
        for (int i = 0; i < dialog.buttons.size(); i++) {
            BridgeButton button = dialog.buttons.get(i);
            int bx1 = startX + i * (bw + gap);
            int bx2 = bx1 + bw;
            boolean hover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by && mouseY <= by + bh;
            drawSecretButton(context, textRenderer, button, bx1, by, bx2, by + bh, hover);
            buttonRects.add(new ButtonRect(bx1, by, bx2, by + bh, button));
        }
    }

    /**
     * Colours depend on kind: danger and ghost have their own sets, and everything else, including
     * a missing kind, uses the primary set.
     */
    private void drawSecretButton(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, boolean hover) {
        String kind = button != null && button.kind != null ? button.kind.toLowerCase(Locale.ROOT) : "primary";
        boolean danger = kind.equals("danger");
        boolean ghost = kind.equals("ghost");
        int border = danger ? -9956325 : (ghost ? -14016480 : -10861014);
        int fill = danger
            ? (hover ? -13629685 : -15137529)
            : (ghost ? (hover ? -15265774 : -16185592) : (hover ? -14609397 : -15594488));
        int text = danger ? -1658712 : (ghost ? -7569291 : -1911368);
        context.method_25294(x1, y1, x2, y2, border);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y2 - 1, fill);
        String label = button != null && button.label != null ? button.label : "";
        String safe = SpaosiDialogSkin.ellipsize(tr, label, Math.max(40, x2 - x1 - 14));
        context.method_27534(tr, class_2561.method_43470(safe), (x1 + x2) / 2, y1 + 10, text);
    }

    /**
     * Draws the button-list scrollbar 8 px to the right of the wheel box. Thumb height is
     * proportional to visible rows over all rows, at least 12 px, and its position is the offset's
     * share of the travel. Example: a 200 px track with 7 of 11 rows visible and offset 2 of 4
     * gives a 127 px thumb starting 36 px down.
     */
    private void drawButtonScrollBar(class_332 context, int x1, int y1, int x2, int y2, Layout layout) {
        int trackX = x2 + 8;
        int trackY1 = y1 + 3;
        int trackY2 = y2 - 3;
        int trackH = Math.max(12, trackY2 - trackY1);
        context.method_25294(trackX, trackY1, trackX + 2, trackY2, 1188676303);
        int thumbH = Math.max(12, (trackH * Math.max(1, layout.buttonVisibleRows)) / Math.max(1, layout.buttonRows));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY1 + (layout.buttonScrollMax <= 0 ? 0 : (travel * buttonScrollOffset / layout.buttonScrollMax));
        context.method_25294(trackX - 1, thumbY, trackX + 3, thumbY + thumbH, -1192249136);
    }

    /**
     * Draws the body scrollbar just inside the card's right edge. Example: a 100 px track with 5
     * of 20 lines visible gives a 25 px thumb, and offset 15 of a maximum 15 puts it at the bottom
     * of the 75 px travel.
     */
    private void drawBodyScrollBar(class_332 context, int cardX1, int cardY1, int cardX2, int cardY2, Layout layout, int visibleLines) {
        int totalLines = Math.max(1, layout.bodyLines.size());
        int trackX1 = cardX2 - 8;
        int trackX2 = cardX2 - 5;
        int trackY1 = cardY1 + 8;
        int trackY2 = cardY2 - 8;
        int trackH = Math.max(1, trackY2 - trackY1);
        int thumbH = SpaosiDialogSkin.clamp(trackH * visibleLines / totalLines, 10, trackH);
        int travel = Math.max(0, trackH - thumbH);
        int thumbY = trackY1 + (layout.bodyScrollMax <= 0 ? 0 : (bodyScrollOffset * travel / layout.bodyScrollMax));
        context.method_25294(trackX1, trackY1, trackX2, trackY2, 1428168740);
        context.method_25294(trackX1, thumbY, trackX2, thumbY + thumbH, -860301313);
    }

    /**
     * Every dialog button drawn through here uses the style resolved for the current dialog, and
     * drawUnifiedButton records its hit box.
     */
    private void drawBridgeButton(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, int mouseX, int mouseY) {
        drawUnifiedButton(context, tr, button, x1, y1, x2, y2, mouseX, mouseY, resolveStyle());
    }

    /**
     * Locked means a kind of locked, a lock emoji in the label, or the word замок anywhere in the
     * label, ignoring case.
     */
    private boolean isLockedButton(BridgeButton button) {
        if (button == null) {
            return false;
        }
        String kind = button.kind == null ? "" : button.kind.toLowerCase(Locale.ROOT);
        String label = button.label == null ? "" : button.label;
        return kind.equals("locked") || label.contains("🔒") || label.toLowerCase(Locale.ROOT).contains("замок");
    }

    /**
     * Only for the vote_start dialog with exactly three buttons and at least two columns. It
     * returns false and draws nothing unless the two-column block fits within contentW plus 4 px;
     * otherwise it draws the three buttons and returns true.
     */
    private boolean renderVoteStartButtons(class_332 context, class_327 tr, int mouseX, int mouseY, int cursor, Layout layout) {
        if (!"vote_start".equals(dialog.id) || dialog.buttons.size() != 3 || layout.columns < 2) {
            return false;
        }
        int totalW = layout.buttonW * 2 + layout.buttonGap;
        if (totalW > layout.contentW + 4) {
            return false;
        }
        int startX = layout.panel.x1() + (layout.panel.width() - totalW) / 2;
        int leftX = startX;
        int rightX = startX + layout.buttonW + layout.buttonGap;
        int tallH = layout.buttonH * 2 + layout.buttonGap;

        // First button spans two rows on the left; the other two are stacked on the right.
        drawBridgeButton(context, tr, dialog.buttons.get(0), leftX, cursor, leftX + layout.buttonW, cursor + tallH, mouseX, mouseY);
        drawBridgeButton(context, tr, dialog.buttons.get(1), rightX, cursor, rightX + layout.buttonW, cursor + layout.buttonH, mouseX, mouseY);
        drawBridgeButton(context, tr, dialog.buttons.get(2), rightX, cursor + layout.buttonH + layout.buttonGap, rightX + layout.buttonW, cursor + tallH, mouseX, mouseY);
        return true;
    }

    private void renderHiddenLinkConfirm(class_332 context, class_327 tr, int mouseX, int mouseY) {
        int w = Math.min(330, Math.max(250, field_22789 - 48));
        int h = 128;
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        context.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
        SpaosiDialogSkin.drawPanel(context, x1, y1, x2, y2);
        String confirmTitle = isTelegramUrl(pendingHiddenUrl) ? "Открыть Telegram?" : "Открыть сайт?";
        String confirmText = isTelegramUrl(pendingHiddenUrl)
            ? "Сейчас откроется браузер и вы перейдете к привязке."
            : "Сейчас откроется браузер и вы перейдете на сайт.";
        SpaosiDialogSkin.drawReadableCentered(context, tr, class_2561.method_43470(confirmTitle), field_22789 / 2, y1 + 24, SpaosiDialogSkin.textMainColor());
        SpaosiDialogSkin.drawReadableCentered(context, tr, class_2561.method_43470(confirmText), field_22789 / 2, y1 + 48, SpaosiDialogSkin.textMutedColor());

        int gap = 10;
        int bw = Math.min(128, (w - 58 - gap) / 2);
        int bh = 28;
        int by = y2 - 44;
        int openX = field_22789 / 2 - bw - gap / 2;
        int cancelX = field_22789 / 2 + gap / 2;
        boolean openHover = mouseX >= openX && mouseX <= openX + bw && mouseY >= by && mouseY <= by + bh;
        boolean cancelHover = mouseX >= cancelX && mouseX <= cancelX + bw && mouseY >= by && mouseY <= by + bh;
        SpaosiDialogSkin.drawButton(context, tr, openX, by, openX + bw, by + bh, "Открыть", "", "primary", 11468737, openHover, true);
        SpaosiDialogSkin.drawButton(context, tr, cancelX, by, cancelX + bw, by + bh, "Отмена", "", "ghost", 0xC8C8C8, cancelHover, true);
        confirmOpenRect = new CloseRect(openX, by, openX + bw, by + bh);
        confirmCancelRect = new CloseRect(cancelX, by, cancelX + bw, by + bh);
    }

    private boolean isTelegramUrl(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("://t.me/")
            || lower.contains("://telegram.me/")
            || lower.startsWith("tg://");
    }

    /**
     * Picks the button column count. Pickers, lists of at most 9 buttons and form-like templates
     * use one column. Otherwise 2 columns need an 860 px panel with 12 buttons, or a 660 px panel
     * with 10 or more. Example: 14 menu buttons on a 700 px panel give 2; 11 buttons at 600 px
     * give 1.
     */
    private int preferredButtonColumns(int panelWidth) {
        int count = dialog.buttons.size();
        if (count <= 0) {
            return 1;
        }
        String template = normalizeTemplate(dialog.template);
        if (template.isBlank()) {
            template = inferTemplate();
        }
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        if (id.contains("player_list") || id.contains("candidate") || id.contains("pick")) {
            return 1;
        }
        if (count <= 9) {
            return 1;
        }
        if (template.equals("form") || template.equals("confirm") || template.equals("danger") || template.equals("vote") || template.equals("result") || template.equals("letter") || template.equals("secret")) {
            return 1;
        }
        if (panelWidth >= 860 && count >= 12) {
            return 2;
        }
        if (panelWidth >= 660 && count >= 9) {
            return 2;
        }
        return 1;
    }

    /**
     * Computes all positions for the generic renderer from the screen size and the dialog
     * contents. It sizes buttons, inputs and the body, decides what scrolls, grows the panel
     * toward the screen margins to fit the content, and places the start of the content. Rendering
     * and scrolling both call it, so both see the same limits.
     */
    private Layout computeLayout(class_327 tr, int width, int height) {
        SpaosiDialogSkin.PanelBounds base = SpaosiDialogSkin.panelBounds(width, height);
        // margin also bounds how far the panel may grow later in this method.
        int margin = SpaosiDialogSkin.responsiveMargin(width, height);
        DialogStyle computedStyle = resolveStyle();
        String templateKey = computedStyle.key();
        boolean secretTemplate = isSecretTemplate(templateKey);
        boolean tallStoryTemplate = templateKey.equals("matriach_letter");
        if (secretTemplate) {
            // Dark templates replace the base panel with a larger one. Example: a 1000x600 screen
            // gives 840x540 (84% and 90%, within 560..1040 and 430..820).
            int pw = SpaosiDialogSkin.clamp((int) Math.round(width * 0.84), 560, 1040);
            int ph = SpaosiDialogSkin.clamp((int) Math.round(height * 0.90), 430, 820);
            int px1 = (width - pw) / 2;
            int py1 = (height - ph) / 2;
            base = new SpaosiDialogSkin.PanelBounds(px1, py1, px1 + pw, py1 + ph, margin);
        } else if (tallStoryTemplate) {
            int pw = SpaosiDialogSkin.clamp((int) Math.round(width * 0.82), 500, 960);
            int ph = SpaosiDialogSkin.clamp((int) Math.round(height * 0.88), 420, 780);
            int px1 = (width - pw) / 2;
            int py1 = (height - ph) / 2;
            base = new SpaosiDialogSkin.PanelBounds(px1, py1, px1 + pw, py1 + ph, margin);
        }
        // contentW subtracts width/10 (kept within 36..74) for light templates or width/14 (kept
        // within 24..58) for dark ones, and stays at least 170 px. Example: an 840 px dark panel
        // loses 58 (60 capped) and keeps 782; bodyW is then min(782, round(840*0.92) = 773).
        int contentW = Math.max(170, base.width() - SpaosiDialogSkin.clamp(base.width() / (secretTemplate ? 14 : 10), secretTemplate ? 24 : 36, secretTemplate ? 58 : 74));
        int bodyW = Math.min(contentW, SpaosiDialogSkin.clamp((int) Math.round(base.width() * (secretTemplate ? 0.92 : 0.90)), 240, secretTemplate ? 860 : (tallStoryTemplate ? 760 : 780)));
        // These call methods on dialog.id and dialog.title without null checks. Both default to
        // empty strings in BridgeDialog and in parse.
        boolean governmentMenu = dialog.id.startsWith("gos_") || dialog.title.startsWith("Государство") || dialog.title.startsWith("Королевство");
        boolean voteDialog = dialog.id.startsWith("vote_") || dialog.title.toLowerCase(Locale.ROOT).contains("голосован");
        int columns = preferredButtonColumns(base.width());
        int buttonGap = secretTemplate
            ? SpaosiDialogSkin.clamp(base.width() / 86, 5, 10)
            : SpaosiDialogSkin.clamp(base.width() / 58, 6, 13);
        int buttonH = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 18, 23, 30)
            : SpaosiDialogSkin.clamp(base.height() / 14, 23, 32);
        // Government menus with 9 or more buttons use tighter gaps and shorter buttons.
        if (governmentMenu && dialog.buttons.size() >= 9) {
            buttonGap = SpaosiDialogSkin.clamp(base.width() / 70, 5, 10);
            buttonH = SpaosiDialogSkin.clamp(base.height() / 16, 21, 28);
        }
        int buttonW = SpaosiDialogSkin.buttonWidth(base.width(), columns);
        int buttonRows = dialog.buttons.isEmpty() ? 0 : (dialog.buttons.size() + columns - 1) / columns;
        // Example: 11 rows always scroll, and 8 rows scroll when the panel is under 8*34 + 160 =
        // 432 px. Dark templates also scroll above 4 rows and show 3 or 4 rows at a time; light
        // ones show 5, 7 or 9 rows depending on screen height.
        boolean scrollButtons = shouldScrollButtonList(buttonRows, base.height());
        if (secretTemplate && buttonRows > 4) {
            scrollButtons = true;
        }
        int maxVisibleButtonRows = scrollButtons
            ? (secretTemplate ? SpaosiDialogSkin.clamp(height < 420 ? 3 : 4, 3, 4) : SpaosiDialogSkin.clamp(height < 420 ? 5 : (height < 620 ? 7 : 9), 4, 10))
            : buttonRows;
        int buttonVisibleRows = dialog.buttons.isEmpty() ? 0 : Math.min(buttonRows, Math.max(1, maxVisibleButtonRows));
        // buttonScrollMax counts the rows hidden below. Example: 11 rows with 7 visible give 4.
        int buttonScrollMax = Math.max(0, buttonRows - buttonVisibleRows);
        int buttonBlockH = dialog.buttons.isEmpty() ? 0 : buttonVisibleRows * buttonH + Math.max(0, buttonVisibleRows - 1) * buttonGap;
        int lineH = secretTemplate ? 13 : 12;
        int cardPadY = secretTemplate ? 14 : 8;
        int inputH = SpaosiDialogSkin.clamp(base.height() / 15, 24, 32);
        int inputLabelGap = 16;
        int inputStep = inputH + inputLabelGap + 8;
        int inputBlockH = dialog.inputs.size() * inputStep;
        int sectionGap = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 42, 8, 14)
            : SpaosiDialogSkin.clamp(base.height() / 24, 8, 22);
        int inputW = Math.min(contentW, SpaosiDialogSkin.clamp((int) Math.round(base.width() * 0.70), 220, 500));
        int titleArea = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 6, 54, 82)
            : SpaosiDialogSkin.clamp(base.height() / 5, 48, 82);
        int footerGap = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 18, 16, 30)
            : SpaosiDialogSkin.clamp(base.height() / 10, 24, 44);
        // The body gets whatever height remains after the title area, the footer, the inputs, the
        // visible buttons, and the gap between inputs and buttons. The line count is that height
        // minus the card padding, divided by the line height.
        int maxBodyH = Math.max(0, base.height() - titleArea - footerGap - inputBlockH - buttonBlockH - ((inputBlockH > 0 && buttonBlockH > 0) ? sectionGap : 0));
        int maxBodyLines = Math.max(0, (maxBodyH - cardPadY * 2) / lineH);
        // Dark and matriach_letter templates may exceed the computed space, using a preferred line
        // count by screen height capped by an upper count. Other dialogs with controls allow at
        // most 12 lines, or 3 below 360 px.
        if (secretTemplate) {
            int preferredSecretLines = height < 420 ? 8 : (height < 620 ? 12 : 16);
            int upperSecretLines = height < 420 ? 12 : (height < 620 ? 18 : 24);
            maxBodyLines = Math.min(Math.max(maxBodyLines, preferredSecretLines), upperSecretLines);
        } else if (tallStoryTemplate) {
            int preferredStoryLines = height < 420 ? 10 : (height < 620 ? 16 : 22);
            int upperStoryLines = height < 420 ? 14 : (height < 620 ? 20 : 28);
            maxBodyLines = Math.min(Math.max(maxBodyLines, preferredStoryLines), upperStoryLines);
        } else if (dialog.inputs.size() + dialog.buttons.size() > 0) {
            maxBodyLines = Math.min(maxBodyLines, height < 360 ? 3 : 12);
        }
        // For government menus this works out to at most 3 body lines: with 5 available it gives
        // 3, with 2 it gives 2.
        if (governmentMenu) {
            maxBodyLines = Math.max(Math.min(3, maxBodyLines), Math.min(2, Math.max(0, maxBodyLines)));
        }
        // Lines are wrapped 26 px narrower than the card, and drawing later ellipsizes them to
        // bodyW - 30.
        List<String> bodyLines = new ArrayList<>(wrap(tr, dialog.body, bodyW - 26));
        // Short bodies in light templates are padded with blank lines to a minimum of 3 lines (2
        // below 360 px), within maxBodyLines, which gives the card a minimum height. Example: a
        // one-line body with room for 12 lines gets two blank lines.
        if (!bodyLines.isEmpty() && !secretTemplate && !tallStoryTemplate) {
            int minBodyLines = height < 360 ? 2 : 3;
            int targetBodyLines = Math.min(Math.max(0, maxBodyLines), Math.max(bodyLines.size(), minBodyLines));
            while (bodyLines.size() < targetBodyLines) {
                bodyLines.add("");
            }
        }
        int bodyVisibleLines = Math.min(bodyLines.size(), Math.max(0, maxBodyLines));
        // Lines beyond the visible count are reached by scrolling: bodyScrollMax = total -
        // visible.
        int bodyScrollMax = Math.max(0, bodyLines.size() - bodyVisibleLines);
        int bodyH = (!bodyLines.isEmpty() && bodyVisibleLines > 0) ? bodyVisibleLines * lineH + cardPadY * 2 : 0;
        int afterBodyGap = (!bodyLines.isEmpty() && bodyVisibleLines > 0) ? sectionGap : 0;
        int totalContentH = bodyH
            + afterBodyGap
            + inputBlockH
            + ((inputBlockH > 0 && buttonBlockH > 0) ? sectionGap : 0)
            + buttonBlockH;

        int neededH = totalContentH + titleArea + footerGap;
        // The panel grows to fit the content but stays inside the screen margins, and it is
        // centred vertically within those margins.
        int panelH = Math.min(height - margin * 2, Math.max(base.height(), neededH));
        int panelY = SpaosiDialogSkin.clamp((height - panelH) / 2, margin, Math.max(margin, height - margin - panelH));
        SpaosiDialogSkin.PanelBounds panel = new SpaosiDialogSkin.PanelBounds(base.x1(), panelY, base.x2(), panelY + panelH, margin);
        int titleY = panel.y1() + SpaosiDialogSkin.clamp(panel.height() / 8, 24, 46);
        int contentTop = panel.y1() + titleArea;
        int contentBottom = panel.y2() - footerGap;
        int freeH = Math.max(0, contentBottom - contentTop - totalContentH);
        // Content starts at the centre of the spare space, then moves further down by an extra
        // amount that depends on the dialog type, never more than freeH. Forms, short light
        // dialogs and government menus each have their own amount.
        int cursor = contentTop + freeH / 2;
        if (!dialog.inputs.isEmpty()) {
            cursor += Math.min(freeH, SpaosiDialogSkin.clamp(panel.height() / 12, 20, 42));
        } else if (!secretTemplate && dialog.buttons.size() <= 4) {
            cursor += Math.min(freeH, SpaosiDialogSkin.clamp(panel.height() / 8, 28, 64));
        } else if (governmentMenu) {
            cursor += Math.min(freeH, SpaosiDialogSkin.clamp(panel.height() / 16, 14, 34));
        }
        // Short vote dialogs without inputs move down a little more, limited by the space still
        // free.
        if (voteDialog && dialog.inputs.isEmpty() && dialog.buttons.size() <= 4) {
            int stillFreeH = Math.max(0, contentBottom - contentTop - totalContentH - (cursor - contentTop));
            cursor += Math.min(stillFreeH, SpaosiDialogSkin.clamp(panel.height() / 14, 12, 32));
        }
        // The final clamp keeps the content above contentBottom when it fits; when it does not
        // fit, contentTop wins.
        cursor = Math.min(cursor, Math.max(contentTop, contentBottom - totalContentH));
        int contentX = panel.x1() + (panel.width() - contentW) / 2;
        int bodyX = panel.x1() + (panel.width() - bodyW) / 2;
        return new Layout(panel, contentX, contentW, bodyX, bodyW, titleY, cursor, lineH, cardPadY, bodyLines, bodyVisibleLines, bodyScrollMax, afterBodyGap, inputW, inputH, inputLabelGap, inputStep, columns, buttonW, buttonH, buttonGap, sectionGap, buttonRows, buttonVisibleRows, buttonScrollMax);
    }

    /**
     * Decides whether the button list scrolls. Pickers scroll above 5 rows; other dialogs scroll
     * above 9 rows, or when rows*34 + 160 exceeds the panel height. A dialog with no buttons never
     * scrolls.
     */
    private boolean shouldScrollButtonList(int buttonRows, int panelHeight) {
        if (buttonRows <= 0) {
            return false;
        }
        String id = this.dialog.id == null ? "" : this.dialog.id.toLowerCase(Locale.ROOT);
        if (id.contains("player_list") || id.contains("candidate") || id.contains("pick")) {
            return buttonRows > 5;
        }
        return buttonRows > 9 || panelHeight < buttonRows * 34 + 160;
    }

    /**
     * Returns a content start y between contentTop and the lowest start that still fits. Without
     * the menu flag the content is centred in the available space. Example: top 100, bottom 400
     * and content height 200 give 150.
     */
    private int centeredMenuContentY(SpaosiDialogSkin.PanelBounds panel, int contentTop, int contentBottom, int totalContentH, boolean menuWithoutInputs) {
        int safeTop = contentTop;
        int safeBottom = Math.max(safeTop, contentBottom);
        int maxCursor = Math.max(safeTop, safeBottom - totalContentH);
        int cursor;
        if (menuWithoutInputs) {
            // Меню без полей ввода центрируются ниже середины панели (на 63% её высоты).
            int targetCenter = panel.y1() + (int) Math.round(panel.height() * 0.63);
            int minCenter = safeTop + Math.max(0, totalContentH / 2);
            int maxCenter = safeBottom - Math.max(0, totalContentH / 2);
            targetCenter = SpaosiDialogSkin.clamp(targetCenter, minCenter, Math.max(minCenter, maxCenter));
            cursor = targetCenter - totalContentH / 2;
        } else {
            cursor = safeTop + Math.max(0, (safeBottom - safeTop - totalContentH) / 2);
        }
        return SpaosiDialogSkin.clamp(cursor, safeTop, maxCursor);
    }

    /**
     * Greedy word wrap by measured width. Paragraphs split on line feeds and words on single
     * spaces, and blank pieces from repeated spaces are skipped. A word too wide for an empty line
     * is ellipsized onto its own line. Null or blank text, or a maxWidth of 20 px or less, yields
     * an empty list.
     */
    private static List<String> wrap(class_327 tr, String text, int maxWidth) {
        List<String> result = new ArrayList<>();
        if (text == null || text.isBlank() || maxWidth <= 20) return result;
        for (String paragraph : text.split("\\n")) {
            String current = "";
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

    /**
     * Parses the JSON object into a BridgeDialog. Missing or null string fields become empty
     * strings, and canClose defaults to true when absent. Input values come from the initial
     * field, and button colours default to 0xEAEAEA. A root or list element that is not a JSON
     * object throws, and open reports the failure.
     */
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
        dialog.canClose = !root.has("canClose") || root.get("canClose").getAsBoolean();
        int autoCloseSeconds = root.has("autoCloseSeconds") && !root.get("autoCloseSeconds").isJsonNull() ? Math.max(0, root.get("autoCloseSeconds").getAsInt()) : 0;
        // Example: autoCloseSeconds 3 gives 60 ticks. A value of 0, a negative value or JSON null
        // disables auto-close.
        dialog.autoCloseTicks = autoCloseSeconds <= 0 ? 0 : autoCloseSeconds * 20;
        JsonArray inputArray = root.has("inputs") && root.get("inputs").isJsonArray() ? root.getAsJsonArray("inputs") : new JsonArray();
        for (JsonElement element : inputArray) {
            JsonObject object = element.getAsJsonObject();
            BridgeInput input = new BridgeInput();
            input.key = string(object, "key");
            input.label = string(object, "label");
            input.value = string(object, "initial");
            input.type = string(object, "type");
            // maxLength defaults to 64, and a value below 1 becomes 1, so a field always accepts
            // at least one character.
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
            // Close-like buttons are dropped, leaving only the screen's own close control.
            // Back-like buttons are removed and their action becomes backAction, with the last one
            // winning.
            if (isCloseLike(button.label)) continue;
            if (isStandaloneBackLike(button.label)) {
                if (button.action != null && !button.action.isBlank()) dialog.backAction = button.action;
                continue;
            }
            dialog.buttons.add(button);
        }
        // Runs after inputs and buttons are read, so it can add a missing target input or submit
        // button. A back action that is still blank afterwards is inferred from the id and title.
        normalizeThiefBackstabDialog(dialog);
        if (dialog.backAction == null || dialog.backAction.isBlank()) dialog.backAction = inferBackAction(dialog);
        return dialog;
    }

    /**
     * Applies to the thief_backstab id or to either of two Russian titles. It forces the id; fills
     * a blank title, template and body (a placeholder body too); and makes sure a
     * thief_backstab_target input and an apply button exist. The input's maxLength is clamped to
     * 1..24, so parse's default 64 becomes 24. An existing apply button only gets a blank label
     * and kind filled, and its colour replaced while it is still the parse default.
     */
    private static void normalizeThiefBackstabDialog(BridgeDialog dialog) {
        if (dialog == null) return;
        String id = dialog.id == null ? "" : dialog.id.trim().toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.trim().toLowerCase(Locale.ROOT);
        if (!id.equals("thief_backstab") && !title.equals("удар в спину") && !title.equals("убийство в спину")) return;

        dialog.id = "thief_backstab";
        if (dialog.title == null || dialog.title.isBlank()) dialog.title = "Удар в спину";
        if (dialog.body == null || dialog.body.isBlank() || dialog.body.trim().equalsIgnoreCase("впишите ник")) {
            dialog.body = "Впиши ник цели. Она должна быть в радиусе 100 блоков.";
        }
        if (dialog.template == null || dialog.template.isBlank()) dialog.template = "shadow_form";

        BridgeInput targetInput = null;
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
        targetInput.maxLength = Math.max(1, Math.min(24, targetInput.maxLength <= 0 ? 24 : targetInput.maxLength));

        boolean hasSubmit = false;
        for (BridgeButton button : dialog.buttons) {
            if (button == null) continue;
            if ("spaosi_core:thief_backstab_apply".equals(button.action)) {
                hasSubmit = true;
                if (button.label == null || button.label.isBlank()) button.label = "Ударить";
                if (button.kind == null || button.kind.isBlank()) button.kind = "danger";
                if (button.color == 0xEAEAEA) button.color = 0x7A8BA8;
            }
        }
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

    /**
     * Infers the back target from the lower-cased id and title, with checks in order. Blank ids,
     * auth_ ids, the main menu and the passport overlay get none; the visuals and control menus
     * lead to the main menu; visual-related ids go to the visuals menu; vote, state and plaza
     * dialogs go to the control menu; other menu-like ids go to the main menu. Example: vote_123
     * gives spaosi_core:emc_menu_control.
     */
    private static String inferBackAction(BridgeDialog dialog) {
        String id = dialog == null || dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        String title = dialog == null || dialog.title == null ? "" : dialog.title.toLowerCase(Locale.ROOT);
        if (id.isBlank() || id.startsWith("auth_") || id.equals("emc_menu_main") || id.equals("player_passport_overlay")) return "";
        if (id.equals("spaosi_core:emc_menu_visuals") || id.equals("spaosi_core:emc_menu_control") || id.equals("emc_menu_visuals") || id.equals("emc_menu_control")) return "spaosi_core:emc_menu_main";
        if (id.contains("skin") || id.contains("color") || id.contains("name") || id.contains("armor") || id.contains("stream") || title.contains("визуаль")) return "spaosi_core:emc_menu_visuals";
        if (id.startsWith("vote_") || id.startsWith("gos_") || id.contains("waiting_portal") || id.contains("plaza") || title.contains("управлен") || title.contains("государ") || title.contains("голосован") || title.contains("площад")) return "spaosi_core:emc_menu_control";
        if (id.startsWith("emc_") || id.contains("menu") || id.contains("backpack") || id.contains("items") || id.contains("drugs") || id.contains("home") || id.contains("teleport") || id.contains("admin")) return "spaosi_core:emc_menu_main";
        return "";
    }

    /**
     * Exact trimmed, case-insensitive match on a close word in either language, or on the × sign.
     */
    private static boolean isCloseLike(String label) {
        String normalized = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("закрыть") || normalized.equals("close") || normalized.equals("×");
    }

    /**
     * Exact match on a back word in either language, the arrow alone, or the arrow with the word;
     * labels with more text do not match.
     */
    private static boolean isStandaloneBackLike(String label) {
        String normalized = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("назад") || normalized.equals("back") || normalized.equals("←") || normalized.equals("← назад");
    }

    /**
     * Returns the fallback for a missing object, a missing key, JSON null, or a value that cannot
     * be read as an int.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns "" for a missing object, a missing key or JSON null; any other value goes through
     * getAsString.
     */
    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    /**
     * Returns the label unchanged, with null turned into an empty string.
     */
    private static String displayButtonLabel(String label) {
        return label == null ? "" : label;
    }

    /**
     * Geometry produced by computeLayout for one frame or one scroll event. Offsets and limits are
     * in rows or lines, and positions are in screen pixels. contentTop is where the body card or
     * first section begins after vertical placement, not the top of the content area.
     */
    @Environment(EnvType.CLIENT)
    private record Layout(SpaosiDialogSkin.PanelBounds panel, int contentX, int contentW, int bodyX, int bodyW,
            int titleY, int contentTop, int lineH, int cardPadY, List<String> bodyLines, int bodyVisibleLines,
            int bodyScrollMax, int afterBodyGap, int inputW, int inputH, int inputLabelGap, int inputStep, int columns,
            int buttonW, int buttonH, int buttonGap, int sectionGap, int buttonRows, int buttonVisibleRows,
            int buttonScrollMax) {}

    /**
     * Mutable dialog state. Strings default to empty, so callers can compare without null checks.
     * inputs and buttons are final lists filled by parse or by the fallback builder, and variant,
     * accent and sound are stored from the JSON.
     */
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
        /**
         * 0 disables auto-close; any other value is the number of method_25393 calls before
         * closing.
         */
        int autoCloseTicks = 0;
        final List<BridgeInput> inputs = new ArrayList<>();
        final List<BridgeButton> buttons = new ArrayList<>();
    }

    /**
     * value holds the player's text and is what submit sends under key. type can force name
     * suggestions, and secret masks the display and turns suggestions off.
     */
    @Environment(EnvType.CLIENT)
    private static final class BridgeInput {
        String key = "";
        String label = "";
        String value = "";
        String type = "";
        /**
         * 64 matches parse's default when maxLength is absent.
         */
        int maxLength = 64;
        boolean secret;
    }

    /**
     * One choice. action is what submit sends, and a non-blank url opens the link confirmation
     * instead. kind selects the visual style (locked, danger, ghost, primary or secondary), and
     * hint and description feed the help texts.
     */
    @Environment(EnvType.CLIENT)
    private static final class BridgeButton {
        String label = "";
        String hint = "";
        String description = "";
        String category = "";
        String action = "";
        String kind = "";
        /**
         * 0xEAEAEA is also parse's default, and normalizeThiefBackstabDialog treats this value as
         * not chosen.
         */
        int color = 0xEAEAEA;
        String url = "";
    }

    /**
     * Hit boxes include their edges on all four sides.
     */
    @Environment(EnvType.CLIENT)
    private record InputRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

    /**
     * Carries the button that a click hands to submit; for EMC cards this is a virtual button.
     */
    @Environment(EnvType.CLIENT)
    private record ButtonRect(int x1, int y1, int x2, int y2, BridgeButton button) {
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

    /**
     * General box used for close, back, the link confirmation buttons and the wheel area.
     */
    @Environment(EnvType.CLIENT)
    private record CloseRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

    /**
     * value is the full player name inserted on click.
     */
    @Environment(EnvType.CLIENT)
    private record SuggestionRect(int x1, int y1, int x2, int y2, String value) {
        boolean contains(double x, double y) { return x >= x1 && x <= x2 && y >= y1 && y <= y2; }
    }

    /**
     * Colour set for one template. key is what isSecretTemplate tests to choose the dark or light
     * drawing, and all colours are ARGB ints.
     */
    @Environment(EnvType.CLIENT)
    private record DialogStyle(String key, String badge, int overlayTop, int overlayBottom,
                               int border, int panelTop, int panelBottom, int innerTop, int innerBottom,
                               int accent, int textMain, int textMuted, int cardTop, int cardBottom,
                               int buttonTop, int buttonBottom) {
    }

    /**
     * One EMC section. id is what __emc_category:<id> refers to, and buttons keep dialog order.
     */
    @Environment(EnvType.CLIENT)
    private record EmcCategory(String id, String title, String description, List<BridgeButton> buttons) {
    }

}
