/*
 * Shows a short-lived client panel that offers two actions on another player and sends the chosen
 * action to the server. A request starts either from the use-entity callback or from tick's own
 * check of the use key. Both paths need empty hands and a target other than the local player, and
 * requestOpen throttles them into one "open|uuid|name" send. open() parses a reply of the form
 * "open|uuid|name|millis" into static target and expiry fields, which tick() and render() read.
 * While the panel shows, tick() turns a fresh press of 1, 2 or Escape into a "use|uuid|action"
 * send or a dismissal, and isVisible() clears the state once the expiry passes.
 */
package online.albevan.spaosi.dls;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3966;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class SpaosiWomenQuickToolsOverlay {
    /**
     * Target of the panel; null means hidden. isVisible() checks this together with hideAtMillis.
     */
    private static UUID targetUuid;
    private static String targetName = "";
    /**
     * Wall-clock time in ms after which the panel clears itself; render also fades the panel by
     * the time left until it.
     */
    private static long hideAtMillis;
    /**
     * Key states from the previous tick, so that only a change from released to pressed acts.
     * resetKeys() refreshes them while the panel is hidden, so a key already held when the panel
     * appears does not fire at once.
     */
    private static boolean previousOne;
    private static boolean previousTwo;
    private static boolean previousEscape;
    private static boolean previousUseKey;
    /**
     * Time of the last sent open request, for the 150 ms throttle; it starts at 0, so the first
     * request always passes.
     */
    private static long lastRequestAtMillis;

    private SpaosiWomenQuickToolsOverlay() {
    }

    public static void register() {
        // Main hand and player targets only. Every path returns the same class_1269.field_5811, so
        // the click result never depends on whether a request was sent.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (hand != class_1268.field_5808 || !(entity instanceof class_1657 target)) {
                return class_1269.field_5811;
            }

            class_310 client = class_310.method_1551();
            if (client == null || client.field_1724 == null || client.method_1562() == null || client.field_1755 != null) {
                return class_1269.field_5811;
            }

            // Clicking oneself never opens the panel.
            if (target.method_5667().equals(client.field_1724.method_5667())) {
                return class_1269.field_5811;
            }

            if (!hasEmptyHands(client)) {
                return class_1269.field_5811;
            }

            // The same click can also be caught by handleRightClickOpen in tick; requestOpen's 150
            // ms throttle turns the two into one send.
            requestOpen(target);
            return class_1269.field_5811;
        });
    }

    /**
     * An empty header, a header other than "open" or a bad UUID hides the panel. The split limit
     * of 4 keeps any extra '|' inside the fourth field, which then fails parseLong and falls back
     * to 5000.
     */
    public static void open(String data) {
        if (data == null || data.isBlank()) {
            clear();
            return;
        }

        String[] parts = data.split("\\|", 4);
        if (parts.length < 2 || !"open".equalsIgnoreCase(parts[0])) {
            clear();
            return;
        }

        try {
            targetUuid = UUID.fromString(parts[1]);
        } catch (IllegalArgumentException ignored) {
            clear();
            return;
        }

        targetName = parts.length >= 3 ? sanitizeName(parts[2]) : "игрок";
        long durationMillis = parts.length >= 4 ? parseLong(parts[3], 5000L) : 5000L;
        // Duration is clamped to 1200..12000 ms: 30000 becomes 12000, -50 becomes 1200, and text
        // that won't parse gives 5000.
        hideAtMillis = System.currentTimeMillis() + Math.max(1200L, Math.min(12000L, durationMillis));
    }

    public static void tick(class_310 client) {
        // Runs even while the panel is hidden, since this is what requests it.
        handleRightClickOpen(client);

        // While hidden, the previous-key flags follow the live keys, so a key held as the panel
        // appears counts as already pressed.
        if (!isVisible()) {
            resetKeys(client);
            return;
        }

        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            clear();
            resetKeys(client);
            return;
        }

        // With field_1755 set, keys are only tracked and never acted on.
        if (client.field_1755 != null) {
            resetKeys(client);
            return;
        }

        // Reads raw GLFW key state from the window handle, so the keys are fixed to 1, 2 and
        // Escape whatever the keybindings are.
        long handle = client.method_22683().method_4490();
        boolean one = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_1) == GLFW.GLFW_PRESS;
        boolean two = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_2) == GLFW.GLFW_PRESS;
        boolean escape = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;

        // At most one action per tick, with 1 before 2 before Escape; all three flags are still
        // updated below.
        if (one && !previousOne) {
            choose("leash");
        } else if (two && !previousTwo) {
            choose("sit");
        } else if (escape && !previousEscape) {
            clear();
        }

        previousOne = one;
        previousTwo = two;
        previousEscape = escape;
    }

    public static void render(class_332 context) {
        if (!isVisible()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        class_327 textRenderer = client.field_1772;
        int screenWidth = client.method_22683().method_4486();
        // Panel width is a third of the screen, clamped to 178..244: width 480 gives 160, raised
        // to 178; width 960 gives 320, lowered to 244.
        int panelWidth = Math.max(178, Math.min(244, screenWidth / 3));
        int x = (screenWidth - panelWidth) / 2;
        int y = 34;
        int height = 63;

        long left = Math.max(0L, hideAtMillis - System.currentTimeMillis());
        // Alpha is the time left divided by 18, clamped to 80..224. With 5000 ms left it stays at
        // 224; it begins to fade below 4032 ms and stops at 80 once 1440 ms or less remain.
        int alpha = (int) Math.max(80L, Math.min(224L, left / 18L));
        int background = argb(alpha, 7, 8, 14);
        int background2 = argb(Math.min(220, alpha + 12), 18, 14, 26);
        int border = argb(Math.min(180, alpha), 255, 157, 211);
        int accent = argb(245, 255, 193, 222);
        int muted = argb(230, 202, 190, 215);
        int white = argb(255, 255, 255, 255);

        // Shadow is 2 px larger on each side than the panel.
        context.method_25294(x - 2, y - 2, x + panelWidth + 2, y + height + 2, argb(90, 0, 0, 0));
        context.method_25294(x, y, x + panelWidth, y + height, background);
        context.method_25294(x, y, x + panelWidth, y + 1, border);
        context.method_25294(x, y + 1, x + panelWidth, y + 21, background2);

        String title = "Женские инструменты";
        context.method_51439(textRenderer, class_2561.method_43470(title), x + 8, y + 7, accent, false);

        String subject = targetName.isBlank() ? "по игроку" : "по " + targetName;
        context.method_51439(textRenderer, class_2561.method_43470(trimToWidth(textRenderer, subject, panelWidth - 16)), x + 8, y + 23, muted, false);

        int buttonY = y + 40;
        int gap = 6;
        // Two equal buttons inside 8 px margins with a 6 px gap: at panelWidth 178 each is
        // (178-16-6)/2 = 78.
        int buttonWidth = (panelWidth - 16 - gap) / 2;
        // Button colours are given as 0xRRGGBB; drawButton adds full alpha.
        drawButton(context, textRenderer, x + 8, buttonY, buttonWidth, "1", "Поводок", 0xDDBB75, white);
        drawButton(context, textRenderer, x + 8 + buttonWidth + gap, buttonY, buttonWidth, "2", "Сесть", 0xE0B0FF, white);
    }

    /**
     * A 16 px tall button: a translucent white frame, a dark fill inset by 1 px, the number in
     * colour at x+6, and the label from x+20 trimmed to width-24.
     */
    private static void drawButton(class_332 context, class_327 textRenderer, int x, int y, int width, String number, String label, int color, int textColor) {
        context.method_25294(x, y, x + width, y + 16, argb(120, 255, 255, 255));
        context.method_25294(x + 1, y + 1, x + width - 1, y + 15, argb(190, 18, 16, 26));
        // Splits the RGB int into channels so that argb can pack it with alpha 255.
        context.method_51439(textRenderer, class_2561.method_43470(number), x + 6, y + 4, argb(255, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF), false);
        context.method_51439(textRenderer, class_2561.method_43470(trimToWidth(textRenderer, label, width - 24)), x + 20, y + 4, textColor, false);
    }

    private static void handleRightClickOpen(class_310 client) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            previousUseKey = false;
            return;
        }

        // Edge-detects the use keybinding, so only the first tick of a press can request the
        // panel.
        boolean usePressed = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        if (!usePressed) {
            previousUseKey = false;
            return;
        }

        if (previousUseKey) {
            return;
        }
        // Set before the screen and hands checks, so emptying the hands while still holding the
        // key does not trigger a request.
        previousUseKey = true;

        if (client.field_1755 != null || !hasEmptyHands(client)) {
            return;
        }

        // Uses whatever entity hit is stored in field_1765, the value GameRendererMixin replaces
        // when a passenger would block it.
        if (client.field_1765 instanceof class_3966 hit && hit.method_17782() instanceof class_1657 target) {
            if (!target.method_5667().equals(client.field_1724.method_5667())) {
                requestOpen(target);
            }
        }
    }

    /**
     * Both method_6047() and method_6079() must satisfy method_7960(); any exception counts as not
     * empty, so a failure never opens the panel.
     */
    private static boolean hasEmptyHands(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return false;
        }

        try {
            return client.field_1724.method_6047().method_7960() && client.field_1724.method_6079().method_7960();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void requestOpen(class_1297 target) {
        long now = System.currentTimeMillis();
        if (now - lastRequestAtMillis < 150L) {
            return;
        }
        lastRequestAtMillis = now;

        // sanitizeName turns '|' into a space, so a name can't shift the message fields. A null
        // name sends an empty field.
        String name = target.method_5477() == null ? "" : sanitizeName(target.method_5477().getString());
        send("open|" + target.method_5667() + "|" + name);
    }

    private static void choose(String action) {
        if (targetUuid == null || action == null || action.isBlank()) {
            clear();
            return;
        }

        // Hides the panel after sending; with no target it hides without sending.
        send("use|" + targetUuid + "|" + action);
        clear();
    }

    private static void send(String data) {
        // Send errors are swallowed, so a key press can't break the tick.
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.WomenQuickToolRequestPayload(data));
        } catch (Exception ignored) {
        }
    }

    /**
     * Has a side effect: once expired, the state is cleared, so whichever of tick or render
     * notices first does the clear.
     */
    private static boolean isVisible() {
        if (targetUuid == null) {
            return false;
        }
        if (System.currentTimeMillis() > hideAtMillis) {
            clear();
            return false;
        }
        return true;
    }

    private static void clear() {
        targetUuid = null;
        targetName = "";
        hideAtMillis = 0L;
    }

    /**
     * Without a window, every flag goes false, previousUseKey included. Otherwise only the three
     * panel keys are re-read, and previousUseKey is left to handleRightClickOpen.
     */
    private static void resetKeys(class_310 client) {
        if (client == null || client.method_22683() == null) {
            previousOne = false;
            previousTwo = false;
            previousEscape = false;
            previousUseKey = false;
            return;
        }
        long handle = client.method_22683().method_4490();
        previousOne = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_1) == GLFW.GLFW_PRESS;
        previousTwo = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_2) == GLFW.GLFW_PRESS;
        previousEscape = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;
    }

    /**
     * Replaces the separator and line breaks with spaces, trims and caps at 24 chars: "  a|b "
     * becomes "a b". Null or blank input gives "игрок"; the second trim drops a space left at the
     * cut.
     */
    private static String sanitizeName(String value) {
        if (value == null) {
            return "игрок";
        }
        String safe = value.replace('|', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        if (safe.isBlank()) {
            return "игрок";
        }
        if (safe.length() > 24) {
            safe = safe.substring(0, 24).trim();
        }
        return safe;
    }

    /**
     * Removes one char at a time from the end until the text plus "..." fits. If even "..." is too
     * wide, the loop empties the text and returns "..." alone.
     */
    private static String trimToWidth(class_327 textRenderer, String value, int maxWidth) {
        if (textRenderer == null || value == null || textRenderer.method_1727(value) <= maxWidth) {
            return value == null ? "" : value;
        }
        String suffix = "...";
        String current = value;
        while (!current.isEmpty() && textRenderer.method_1727(current + suffix) > maxWidth) {
            current = current.substring(0, current.length() - 1);
        }
        return current + suffix;
    }

    private static long parseLong(String value, long fallback) {
        try {
            // Any failure, a null value included, gives the fallback.
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Clamps each channel to 0..255 and packs them as 0xAARRGGBB: argb(90, 0, 0, 0) is 0x5A000000.
     */
    private static int argb(int a, int r, int g, int b) {
        int alpha = Math.max(0, Math.min(255, a));
        return (alpha << 24)
                | (Math.max(0, Math.min(255, r)) << 16)
                | (Math.max(0, Math.min(255, g)) << 8)
                | Math.max(0, Math.min(255, b));
    }
}
