/*
 * Shows a timed four-choice panel aimed at another player and sends the chosen action to the
 * server as pipe-delimited text. A request to show the panel goes out through requestOpen, from
 * either the entity-use callback or tick's own edge-detected use-key check. The server's answer
 * comes back through open, which sets targetUuid, targetName and hideAtMillis. tick is polled
 * repeatedly: it reads keys 1–4 and Escape, compares them with the previous* flags, and acts
 * through choose or clear, while render draws the panel whenever isVisible holds. Choosing leash
 * opens a 90-second window in which empty-handed block uses send "anchor"; all state is static and
 * shared by these methods.
 */
package online.albevan.spaosi.dls;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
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
     * Non-null only while a panel is open; isVisible treats null as hidden, and choose refuses to
     * send without it.
     */
    private static UUID targetUuid;
    private static String targetName = "";
    /**
     * Wall-clock deadline in milliseconds; clear sets it to 0, so any real current time counts as
     * expired.
     */
    private static long hideAtMillis;

    /**
     * Key states from the previous poll; a choice fires only on a released-to-pressed change, so a
     * held key acts once.
     */
    private static boolean previousOne;
    private static boolean previousTwo;
    private static boolean previousThree;
    private static boolean previousFour;
    private static boolean previousEscape;
    private static boolean previousUseKey;
    /**
     * Shared by requestOpen and requestAnchor, so a recent open request also holds back an anchor
     * request and the reverse.
     */
    private static long lastRequestAtMillis;
    /**
     * Set by choose("leash"); until this deadline passes, empty-handed block uses send "anchor".
     */
    private static long leashAnchorModeUntilMillis;

    private SpaosiWomenQuickToolsOverlay() {
    }

    public static void register() {
        // Both callbacks return class_1269.field_5811 on every path, so they only observe the use;
        // the panel request is a side effect.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (hand != class_1268.field_5808 || !(entity instanceof class_1657 targetPlayer)) {
                return class_1269.field_5811;
            }
            class_310 client = class_310.method_1551();
            // Skips when client.field_1755 is non-null, the same condition under which tick
            // ignores keys.
            if (client == null || client.field_1724 == null || client.method_1562() == null || client.field_1755 != null) {
                return class_1269.field_5811;
            }
            // Rejects the local player's own UUID, so the panel is never requested for oneself.
            if (targetPlayer.method_5667().equals(client.field_1724.method_5667())) {
                return class_1269.field_5811;
            }
            if (client.field_1724.method_5715()) {
                return class_1269.field_5811;
            }
            if (!hasEmptyHands(client)) {
                return class_1269.field_5811;
            }

            // handleRightClickOpen can request the same target on the same press; the 150 ms
            // throttle in requestOpen drops the second send.
            requestOpen(targetPlayer);
            return class_1269.field_5811;
        });

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1724 == null || client.method_1562() == null || client.field_1755 != null) {
                return class_1269.field_5811;
            }
            if (client.field_1724.method_5715() || !hasEmptyHands(client)) {
                return class_1269.field_5811;
            }
            // Outside the leash window block uses are left alone; inside it, requestAnchor still
            // applies its own 300 ms throttle.
            if (System.currentTimeMillis() > leashAnchorModeUntilMillis) {
                return class_1269.field_5811;
            }

            requestAnchor();
            return class_1269.field_5811;
        });
    }

    /**
     * Expects "open|<uuid>|<name>|<millis>", where name and duration are optional; a malformed
     * header or UUID hides the panel rather than keeping stale state. The split limit of 4 leaves
     * any extra pipes inside the duration field, where parseLong then falls back.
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
        // Duration is clamped to 1200..12000 ms: 500 gives 1200, 30000 gives 12000, and a
        // non-numeric value gives the 5000 default.
        hideAtMillis = System.currentTimeMillis() + Math.max(1200L, Math.min(12000L, durationMillis));
    }

    /**
     * handleRightClickOpen runs first on every call, even while hidden, so a panel can be
     * requested at any time. While hidden, or while client.field_1755 is set, resetKeys copies the
     * live key states into the previous* flags, so a key already held when the panel appears does
     * not count as a choice.
     */
    public static void tick(class_310 client) {
        handleRightClickOpen(client);
        if (!isVisible()) {
            resetKeys(client);
            return;
        }
        // Losing the player or connection while visible drops the panel entirely.
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            clear();
            resetKeys(client);
            return;
        }
        if (client.field_1755 != null) {
            resetKeys(client);
            return;
        }

        long handle = client.method_22683().method_4490();
        boolean one = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_1) == GLFW.GLFW_PRESS;
        boolean two = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_2) == GLFW.GLFW_PRESS;
        boolean three = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_3) == GLFW.GLFW_PRESS;
        boolean four = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_4) == GLFW.GLFW_PRESS;
        boolean escape = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;

        // Only one action per poll, in the order 1, 2, 3, 4, Escape. clear inside choose resets
        // the flags, but the assignments below overwrite them with the live states, so a key that
        // stays held does not fire again.
        if (one && !previousOne) {
            choose("leash");
        } else if (two && !previousTwo) {
            choose("sit");
        } else if (three && !previousThree) {
            choose("inventory");
        } else if (four && !previousFour) {
            clear();
        } else if (escape && !previousEscape) {
            clear();
        }

        previousOne = one;
        previousTwo = two;
        previousThree = three;
        previousFour = four;
        previousEscape = escape;
    }

    /**
     * Draws only while isVisible holds; that check can itself expire and clear the panel.
     */
    public static void render(class_332 context) {
        if (!isVisible()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1772 == null) {
            return;
        }

        class_327 tr = client.field_1772;
        int screenWidth = client.method_22683().method_4486();
        // Panel width is a third of screenWidth clamped to 208..264: 480 gives 208, 720 gives 240
        // and 900 gives 264.
        int panelWidth = Math.max(208, Math.min(264, screenWidth / 3));
        int x = (screenWidth - panelWidth) / 2;
        int y = 34;
        int height = 84;

        long left = Math.max(0L, hideAtMillis - System.currentTimeMillis());
        // Fade: alpha is the remaining ms divided by 18, clamped to 80..224. It stays at 224 until
        // about 4032 ms remain and reaches 80 at 1440 ms; 2700 ms left gives 150.
        int alpha = (int) Math.max(80L, Math.min(224L, left / 18L));
        int background = argb(alpha, 7, 8, 14);
        int background2 = argb(Math.min(220, alpha + 12), 18, 14, 26);
        int border = argb(Math.min(180, alpha), 255, 157, 211);
        int accent = argb(245, 255, 193, 222);
        int muted = argb(230, 202, 190, 215);
        int white = argb(255, 255, 255, 255);

        // Fills are layered in order, with later ones painting over earlier ones: a shadow 2 px
        // wider on each side, the body, a 1 px top border, then the title band from y+1 to y+21.
        context.method_25294(x - 2, y - 2, x + panelWidth + 2, y + height + 2, argb(90, 0, 0, 0));
        context.method_25294(x, y, x + panelWidth, y + height, background);
        context.method_25294(x, y, x + panelWidth, y + 1, border);
        context.method_25294(x, y + 1, x + panelWidth, y + 21, background2);

        String title = "Женские инструменты";
        context.method_51439(tr, class_2561.method_43470(title), x + 8, y + 7, accent, false);
        String subject = targetName.isBlank() ? "по игроку" : "по " + targetName;
        context.method_51439(tr, class_2561.method_43470(trimToWidth(tr, subject, panelWidth - 16)), x + 8, y + 23, muted, false);

        int buttonY = y + 40;
        int gap = 6;
        // Two columns inside 8 px side padding with a 6 px gap; panelWidth 240 gives (240-16-6)/2
        // = 109 per button.
        int buttonWidth = (panelWidth - 16 - gap) / 2;
        // Button numbers match the keys tick handles, and 4 closes the panel just as Escape does.
        drawButton(context, tr, x + 8, buttonY, buttonWidth, "1", "Поводок", 0xDDBB75, white);
        drawButton(context, tr, x + 8 + buttonWidth + gap, buttonY, buttonWidth, "2", "Сесть", 0xE0B0FF, white);
        drawButton(context, tr, x + 8, buttonY + 20, buttonWidth, "3", "Инвентарь", 0xA7F3FF, white);
        drawButton(context, tr, x + 8 + buttonWidth + gap, buttonY + 20, buttonWidth, "4", "Закрыть", 0xFFB3B3, white);
    }

    /**
     * Draws a 16 px tall button: a translucent white 1 px frame around a dark fill, the number at
     * x+6, and the label from x+20 trimmed to width-24 so it stays inside the frame.
     */
    private static void drawButton(class_332 context, class_327 tr, int x, int y, int width, String number, String label, int color, int textColor) {
        context.method_25294(x, y, x + width, y + 16, argb(120, 255, 255, 255));
        context.method_25294(x + 1, y + 1, x + width - 1, y + 15, argb(190, 18, 16, 26));
        // color is plain 0xRRGGBB; its channels are split out and rebuilt with alpha 255, so
        // 0xDDBB75 becomes 0xFFDDBB75.
        context.method_51439(tr, class_2561.method_43470(number), x + 6, y + 4, argb(255, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF), false);
        context.method_51439(tr, class_2561.method_43470(trimToWidth(tr, label, width - 24)), x + 20, y + 4, textColor, false);
    }

    /**
     * Edge-detects client.field_1690.field_1904.method_1434 so a held press requests at most once.
     * previousUseKey is set before the remaining checks, so a press that fails them still counts
     * as used until it is released.
     */
    private static void handleRightClickOpen(class_310 client) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            previousUseKey = false;
            return;
        }

        boolean usePressed = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        if (!usePressed) {
            previousUseKey = false;
            return;
        }
        if (previousUseKey) {
            return;
        }

        previousUseKey = true;
        if (client.field_1755 != null || client.field_1724.method_5715() || !hasEmptyHands(client)) {
            return;
        }
        // Proceeds only when client.field_1765 is a class_3966 whose entity is a class_1657 other
        // than the local player.
        if (!(client.field_1765 instanceof class_3966 hit)) {
            return;
        }
        class_1297 entity = hit.method_17782();
        if (!(entity instanceof class_1657 targetPlayer)) {
            return;
        }
        if (targetPlayer.method_5667().equals(client.field_1724.method_5667())) {
            return;
        }

        requestOpen(targetPlayer);
    }

    /**
     * True only when method_6047 and method_6079 both report method_7960; any exception counts as
     * not empty, which withholds open and anchor requests.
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

    /**
     * Sends "open|<uuid>|<name>" unless any request went out within the last 150 ms. The name goes
     * through sanitizeName so it cannot add pipes or line breaks, and a null name is sent empty.
     */
    private static void requestOpen(class_1297 target) {
        long now = System.currentTimeMillis();
        if (now - lastRequestAtMillis < 150L) {
            return;
        }
        lastRequestAtMillis = now;
        String name = target.method_5477() == null ? "" : sanitizeName(target.method_5477().getString());
        send("open|" + target.method_5667() + "|" + name);
    }

    /**
     * Uses the same shared timestamp as requestOpen but a 300 ms window.
     */
    private static void requestAnchor() {
        long now = System.currentTimeMillis();
        if (now - lastRequestAtMillis < 300L) {
            return;
        }
        lastRequestAtMillis = now;
        send("anchor");
    }

    /**
     * Sends "use|<uuid>|<action>" for the open target and then always hides the panel, so each
     * panel yields at most one request.
     */
    private static void choose(String action) {
        if (targetUuid == null || action == null || action.isBlank()) {
            clear();
            return;
        }
        if ("leash".equalsIgnoreCase(action)) {
            // empty-handed block clicks send an anchor request for the next 90 seconds
            leashAnchorModeUntilMillis = System.currentTimeMillis() + 90_000L;
        }
        send("use|" + targetUuid + "|" + action);
        clear();
    }

    /**
     * Failures from ClientPlayNetworking.send are swallowed; the caller gets no signal, and choose
     * still closes the panel.
     */
    private static void send(String data) {
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.WomenQuickToolRequestPayload(data));
        } catch (Exception ignored) {
        }
    }

    /**
     * Has a side effect: an expired deadline clears all target state, so both render and tick
     * retire the panel.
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

    /**
     * previousEscape and previousUseKey are left as they are here; tick and handleRightClickOpen
     * keep them in step.
     */
    private static void clear() {
        targetUuid = null;
        targetName = "";
        hideAtMillis = 0L;
        previousOne = false;
        previousTwo = false;
        previousThree = false;
        previousFour = false;
    }

    /**
     * With a window, this records what is held right now rather than false, so keys pressed before
     * the panel opens are not seen as fresh presses.
     */
    private static void resetKeys(class_310 client) {
        if (client == null || client.method_22683() == null) {
            previousOne = false;
            previousTwo = false;
            previousThree = false;
            previousFour = false;
            previousEscape = false;
            previousUseKey = false;
            return;
        }
        long handle = client.method_22683().method_4490();
        previousOne = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_1) == GLFW.GLFW_PRESS;
        previousTwo = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_2) == GLFW.GLFW_PRESS;
        previousThree = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_3) == GLFW.GLFW_PRESS;
        previousFour = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_4) == GLFW.GLFW_PRESS;
        previousEscape = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_ESCAPE) == GLFW.GLFW_PRESS;
    }

    /**
     * Pipes and line breaks become spaces so the name cannot split the pipe-delimited messages.
     * The result is trimmed and cut to 24 chars, so a 30-character name keeps its first 24,
     * trimmed again; null or blank input yields the fallback label.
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
     * Removes one trailing char at a time until value plus "..." fits maxWidth, calling
     * method_1727 once per removed char. If even "..." alone is too wide, the loop empties current
     * and returns "..." anyway.
     */
    private static String trimToWidth(class_327 tr, String value, int maxWidth) {
        if (tr == null || value == null) {
            return value == null ? "" : value;
        }
        if (tr.method_1727(value) <= maxWidth) {
            return value;
        }
        String suffix = "...";
        String current = value;
        while (!current.isEmpty() && tr.method_1727(current + suffix) > maxWidth) {
            current = current.substring(0, current.length() - 1);
        }
        return current + suffix;
    }

    /**
     * Any parse failure, including null or an out-of-range number, returns fallback.
     */
    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Each channel is clamped to 0..255 before shifting, so alpha 300 becomes 255 instead of
     * spilling into other bits; argb(90,0,0,0) is 0x5A000000.
     */
    private static int argb(int a, int r, int g, int b) {
        int alpha = Math.max(0, Math.min(255, a));
        return (alpha << 24)
                | (Math.max(0, Math.min(255, r)) << 16)
                | (Math.max(0, Math.min(255, g)) << 8)
                | Math.max(0, Math.min(255, b));
    }
}
