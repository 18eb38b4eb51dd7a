/*
 * Keeps a client-side list of timed task cards received as JSON and draws them as a stack of boxes
 * near the top right of the screen. updateIfTaskOverlay replaces the whole list from a packet
 * whose kind is task_overlay and records when that sync happened. tick advances a fade counter and
 * drops cards whose countdown has run out. render draws up to four cards plus a count of the rest.
 * All three share static state without any synchronization, and each card's time left is the
 * server value minus the time elapsed since the last sync.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class SpaosiTaskOverlay {
    /**
     * Cards in packet order; replaced as a whole by each accepted packet and pruned by tick.
     */
    private static final List<TaskCard> tasks = new ArrayList<>();
    /**
     * Wall-clock time of the last accepted packet; a single timestamp serves every card's
     * countdown.
     */
    private static long localSyncMillis = 0L;
    /**
     * Counter that drives the card fade in renderCard, which reaches full opacity at 12; reset to
     * 0 whenever the list is empty.
     */
    private static int visibleTicks = 0;
    /**
     * Command shown on the bottom line of every card; each accepted packet overwrites it.
     */
    private static String cancelHint = "/task cancel";

    private static final int CARD_WIDTH_MIN = 132;
    private static final int CARD_WIDTH_MAX = 184;
    private static final int CARD_GAP = 4;
    private static final int MAX_VISIBLE_TASKS = 4;

    private SpaosiTaskOverlay() {}

    /**
     * Leaves localSyncMillis untouched; it only matters once cards exist again, and the packet
     * that adds them refreshes it.
     */
    public static void clear() {
        tasks.clear();
        visibleTicks = 0;
        cancelHint = "/task cancel";
    }

    /**
     * True means the packet was consumed, including a disable or an empty list. False covers blank
     * input, non-object JSON, another kind, or a parse failure, all of which happen before the
     * list is touched.
     */
    public static boolean updateIfTaskOverlay(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return false;

        try {
            JsonObject root = JsonParser.parseString(rawJson).getAsJsonObject();
            String packetKind = string(root, "kind", "");
            // Kind matching ignores case, so TASK_OVERLAY is accepted too.
            if (!"task_overlay".equalsIgnoreCase(packetKind)) return false;

            boolean enabled = bool(root, "enabled", true);
            if (!enabled) {
                clear();
                return true;
            }

            List<TaskCard> next = new ArrayList<>();
            // A missing or non-array tasks field yields an empty list, which clears the overlay
            // but still returns true.
            JsonArray array = root.has("tasks") && root.get("tasks").isJsonArray()
                    ? root.getAsJsonArray("tasks")
                    : new JsonArray();

            // Only the first 12 entries are examined; non-object entries are skipped but still use
            // up a slot, and a missing id defaults to the position plus one.
            for (int i = 0; i < array.size() && i < 12; i++) {
                if (!array.get(i).isJsonObject()) continue;
                JsonObject item = array.get(i).getAsJsonObject();
                // A negative remainingMillis becomes 0, so tick removes that card on its next
                // call.
                next.add(new TaskCard(
                        intValue(item, "id", i + 1),
                        string(item, "issuer", "?"),
                        string(item, "title", "Задание"),
                        string(item, "text", ""),
                        Math.max(0L, longValue(item, "remainingMillis", 0L)),
                        Math.max(1L, longValue(item, "totalMillis", 1L))
                ));
            }

            // Captured before replacement so a first appearance can be told apart from an update.
            boolean wasEmpty = tasks.isEmpty();
            tasks.clear();
            tasks.addAll(next);
            cancelHint = string(root, "cancelHint", "/task cancel");
            localSyncMillis = System.currentTimeMillis();
            // Math.max never lowers the counter. A first appearance starts it at 8, which still
            // renders at the 0.75 minimum fade; an update jumps it to 12, which is full opacity.
            if (wasEmpty && !tasks.isEmpty()) visibleTicks = Math.max(visibleTicks, 8);
            else if (!tasks.isEmpty()) visibleTicks = Math.max(visibleTicks, 12);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void tick() {
        if (tasks.isEmpty()) {
            visibleTicks = 0;
            return;
        }
        visibleTicks++;
        // An explicit iterator is used so expired cards can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<TaskCard> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            TaskCard task = iterator.next();
            if (remainingNow(task) <= 0L) iterator.remove();
        }
    }

    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1772 == null || tasks.isEmpty()) return;

        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        int y = 10;
        int shown = 0;

        // Iterates a snapshot, so a change to tasks during drawing cannot break the loop.
        for (TaskCard task : new ArrayList<>(tasks)) {
            if (shown >= MAX_VISIBLE_TASKS) break;
            long remaining = remainingNow(task);
            // Expired cards that tick has not pruned yet are skipped without counting as shown, so
            // they end up in the hidden total.
            if (remaining <= 0L) continue;

            int width = cardWidth(client.field_1772, task, sw);
            // Right-aligned 7 px from the screen edge, but never closer than 6 px to the left
            // edge.
            int x = Math.max(6, sw - width - 7);
            // Width minus 12 leaves 6 px padding on each side; at most two text lines are kept.
            List<String> lines = wrap(client.field_1772, task.text(), width - 12, 2);
            int height = cardHeight(lines.size());
            // Stops before a card would reach the bottom 20 px; remaining cards fall into the
            // hidden count.
            if (y + height > sh - 20) break;

            renderCard(context, client.field_1772, task, remaining, x, y, width, height, lines);
            y += height + CARD_GAP;
            shown++;
        }

        // Counts cards cut by the four-card limit, by screen height, or by expiry. For example, 6
        // tasks with 4 shown gives 2.
        int hidden = tasks.size() - shown;
        // The 17 px summary strip is drawn only if it ends at least 8 px above the bottom.
        if (hidden > 0 && y + 18 <= sh - 8) {
            int width = CARD_WIDTH_MIN;
            int x = Math.max(6, sw - width - 7);
            context.method_25294(x, y, x + width, y + 17, argb(120, 20, 12, 18));
            context.method_51433(client.field_1772, "+ еще " + hidden, x + 7, y + 5, argb(220, 255, 210, 235), false);
        }
    }

    private static void renderCard(class_332 context,
                                   class_327 tr,
                                   TaskCard task,
                                   long remaining,
                                   int x,
                                   int y,
                                   int width,
                                   int height,
                                   List<String> lines) {
        // With visibleTicks 8, 8/12 ≈ 0.67 is clamped to 0.75, giving alpha 111 and border 153;
        // from 12 on, these are 148 and 205.
        float fade = Math.min(1.0F, Math.max(0.75F, visibleTicks / 12.0F));
        int alpha = (int) (148 * fade);
        int borderAlpha = (int) (205 * fade);

        // Background first, then four 1 px border strips drawn over its edges.
        context.method_25294(x, y, x + width, y + height, argb(alpha, 22, 12, 20));
        context.method_25294(x, y, x + width, y + 1, argb(borderAlpha, 247, 167, 215));
        context.method_25294(x, y + height - 1, x + width, y + height, argb(borderAlpha, 247, 167, 215));
        context.method_25294(x, y, x + 1, y + height, argb(borderAlpha, 247, 167, 215));
        context.method_25294(x + width - 1, y, x + width, y + height, argb(borderAlpha, 247, 167, 215));

        String title = task.title() == null || task.title().isBlank() ? "Задание" : task.title();
        context.method_51433(tr, trimToWidth(tr, title, width - 12), x + 6, y + 5, argb(245, 255, 200, 232), false);
        context.method_51433(tr, trimToWidth(tr, "От " + task.issuer(), width - 12), x + 6, y + 15, argb(220, 245, 220, 235), false);
        context.method_51433(tr, trimToWidth(tr, formatDuration(remaining), width - 12), x + 6, y + 25, argb(235, 235, 235, 235), false);

        int lineY = y + 36;
        for (String line : lines) {
            context.method_51433(tr, line, x + 6, lineY, argb(220, 255, 255, 255), false);
            lineY += 9;
        }

        // Keeps the hints at least at y+39 when there is no text; with two text lines lineY is
        // y+54, so the hints start at y+58.
        int hintY = Math.max(y + 39, lineY + 4);
        String details = "/task";
        String cancel = cancelHint == null || cancelHint.isBlank() ? "/task cancel" : cancelHint;
        context.method_51433(tr, details, x + 6, hintY, argb(230, 167, 243, 255), false);
        context.method_51433(tr, trimToWidth(tr, cancel, width - 12), x + 6, hintY + 9, argb(230, 255, 190, 210), false);
    }

    /**
     * Adds a 36 px header, 9 px per text line, a 4 px gap, 18 px for the two hint lines and 6 px
     * bottom padding: 64 px with no text, 82 px with two lines.
     */
    private static int cardHeight(int textLines) {
        int safeLines = Math.max(0, Math.min(2, textLines));
        return 36 + (safeLines * 9) + 4 + 18 + 6;
    }

    /**
     * Takes the widest fixed string plus 14 px padding. The result is clamped to at most min(184,
     * screen/3), but never below 132. A 300 px screen gives 100, so every card is 132 wide.
     */
    private static int cardWidth(class_327 tr, TaskCard task, int screenWidth) {
        String title = task.title() == null || task.title().isBlank() ? "Задание" : task.title();
        String issuer = "От " + (task.issuer() == null ? "?" : task.issuer());
        String cancel = cancelHint == null || cancelHint.isBlank() ? "/task cancel" : cancelHint;
        int natural = 0;
        natural = Math.max(natural, tr.method_1727(title));
        natural = Math.max(natural, tr.method_1727(issuer));
        // A fixed sample duration is measured instead of the live one, so the width does not
        // change as the countdown ticks.
        natural = Math.max(natural, tr.method_1727("99ч 59м"));
        natural = Math.max(natural, tr.method_1727("/task"));
        natural = Math.max(natural, tr.method_1727(cancel));
        String text = task.text() == null ? "" : task.text().trim();
        if (!text.isBlank()) {
            String firstWord = text.split("\\s+")[0];
            // Only the first word is measured, capped at 150 px, because later words can wrap but
            // the first word cannot.
            natural = Math.max(natural, Math.min(tr.method_1727(firstWord), 150));
        }
        int maxByScreen = Math.max(CARD_WIDTH_MIN, Math.min(CARD_WIDTH_MAX, screenWidth / 3));
        return Math.max(CARD_WIDTH_MIN, Math.min(maxByScreen, natural + 14));
    }

    // Server-reported remaining time minus the time elapsed since the last sync.
    private static long remainingNow(TaskCard task) {
        // Clamped at 0 in case the clock steps backwards after a sync.
        long localElapsed = Math.max(0L, System.currentTimeMillis() - localSyncMillis);
        return Math.max(0L, task.remainingMillis() - localElapsed);
    }

    /**
     * Greedy word wrap: words join the current line while its measured width stays within
     * maxWidth.
     */
    private static List<String> wrap(class_327 tr, String text, int maxWidth, int maxLines) {
        List<String> result = new ArrayList<>();
        String safe = text == null ? "" : text.trim();
        if (safe.isBlank()) return result;

        String[] words = safe.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (tr.method_1727(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                // An overflowing word starts a new line even if it alone exceeds maxWidth;
                // trimToWidth shortens it when the line is flushed.
                if (!line.isEmpty()) {
                    result.add(trimToWidth(tr, line.toString(), maxWidth));
                    line.setLength(0);
                }
                line.append(word);
                // Once maxLines lines are complete, the word just started and the rest of the text
                // are dropped.
                if (result.size() >= maxLines) break;
            }
        }
        if (result.size() < maxLines && !line.isEmpty()) result.add(trimToWidth(tr, line.toString(), maxWidth));
        // The ellipsis is added only when the last line is within the width of "..." of the limit;
        // trimToWidth then shortens that line so the suffix fits.
        if (result.size() == maxLines && tr.method_1727(result.get(result.size() - 1)) > maxWidth - tr.method_1727("...")) {
            result.set(result.size() - 1, trimToWidth(tr, result.get(result.size() - 1) + "...", maxWidth));
        }
        return result;
    }

    private static String trimToWidth(class_327 tr, String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (tr.method_1727(safe) <= maxWidth) return safe;
        String suffix = "...";
        // Removes one trailing character per pass; if even "..." alone is too wide, the loop
        // empties the text and "..." is returned anyway.
        while (!safe.isEmpty() && tr.method_1727(safe + suffix) > maxWidth) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe.trim() + suffix;
    }

    private static String formatDuration(long millis) {
        // Rounds up to whole seconds: 1 ms shows as 1 second, 61000 ms as 1 minute 1 second, and
        // 3660000 ms as 1 hour 1 minute, because seconds are omitted once hours appear.
        long totalSeconds = Math.max(0L, (millis + 999L) / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) return hours + "ч " + minutes + "м";
        if (minutes > 0L) return minutes + "м " + seconds + "с";
        return seconds + "с";
    }

    /**
     * A missing key, a JSON null, or a Gson conversion error all yield the fallback; the int, long
     * and string readers below follow the same rule.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsBoolean(); } catch (Exception ignored) { return fallback; }
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsInt(); } catch (Exception ignored) { return fallback; }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsLong(); } catch (Exception ignored) { return fallback; }
    }

    private static String string(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsString(); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Clamps each channel to 0..255 and packs them as AARRGGBB; argb(120, 20, 12, 18) is
     * 0x78140C12.
     */
    private static int argb(int a, int r, int g, int b) {
        int alpha = Math.max(0, Math.min(255, a));
        return (alpha << 24)
                | (Math.max(0, Math.min(255, r)) << 16)
                | (Math.max(0, Math.min(255, g)) << 8)
                | Math.max(0, Math.min(255, b));
    }

    /**
     * remainingMillis is measured from localSyncMillis, so it must go through remainingNow before
     * use.
     */
    @Environment(EnvType.CLIENT)
    private record TaskCard(int id, String issuer, String title, String text, long remainingMillis, long totalMillis) {}
}
