package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * A running vote at the top of the HUD: its title, each option with its votes and share, and the
 * time left. Fed by nameplate_sync messages of kind "vote_overlay".
 */
@Environment(EnvType.CLIENT)
public final class SpaosiVoteOverlay {
    private static final int MAX_OPTIONS = 6;
    private static final int PANEL_WIDTH_MIN = 160;
    private static final int ROW_HEIGHT = 14;

    private static String title = "";
    private static final List<VoteOption> options = new ArrayList<>();
    private static long remainingMillis;
    private static long localSyncMillis;

    private SpaosiVoteOverlay() {}

    /**
     * Claims {"kind":"vote_overlay", "title", "options":[{"label","votes"}], "remainingMillis"}.
     * "enabled": false, or no options, hides the vote and still counts as handled. Other kinds and
     * unreadable JSON return false so the next handler may take the message.
     */
    public static boolean updateIfVoteOverlay(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(rawJson).getAsJsonObject();
            if (!"vote_overlay".equalsIgnoreCase(string(root, "kind", ""))) return false;

            options.clear();
            if (!bool(root, "enabled", true)) return true;
            JsonArray array = root.has("options") && root.get("options").isJsonArray() ? root.getAsJsonArray("options") : new JsonArray();
            for (int i = 0; i < array.size() && options.size() < MAX_OPTIONS; i++) {
                if (!array.get(i).isJsonObject()) continue;
                JsonObject item = array.get(i).getAsJsonObject();
                options.add(new VoteOption(string(item, "label", "?"), Math.max(0, (int) longValue(item, "votes", 0L))));
            }
            title = string(root, "title", "Голосование");
            remainingMillis = Math.max(0L, longValue(root, "remainingMillis", 0L));
            // The countdown runs locally from this moment until the next message.
            localSyncMillis = System.currentTimeMillis();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void tick() {
        // A vote whose time has run out is dropped; a vote sent without time stays until replaced.
        if (!options.isEmpty() && remainingMillis > 0L && remainingNow() <= 0L) options.clear();
    }

    /** Leaving the world ends the vote. */
    public static void clear() {
        options.clear();
    }

    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1772 == null || client.field_1690.field_1842 || options.isEmpty()) return;
        class_327 tr = client.field_1772;

        int total = 0;
        for (VoteOption option : options) total += option.votes();
        String time = remainingMillis > 0L ? formatDuration(remainingNow()) : "";

        int width = Math.max(PANEL_WIDTH_MIN, tr.method_1727(title) + tr.method_1727(time) + 24);
        int height = 22 + options.size() * ROW_HEIGHT + 4;
        int x = (client.method_22683().method_4486() - width) / 2;
        int y = 6;

        context.method_25294(x, y, x + width, y + height, 0xB0140E1C);
        context.method_25294(x, y, x + width, y + 1, 0xFFB58BFF);
        context.method_51433(tr, title, x + 8, y + 6, 0xFFEFE8FF, false);
        context.method_51433(tr, time, x + width - 8 - tr.method_1727(time), y + 6, 0xFFBFAEFF, false);

        int rowY = y + 20;
        int barWidth = width - 16;
        for (VoteOption option : options) {
            // Each option's bar is its share of all votes; with no votes yet every bar is empty.
            int percent = total <= 0 ? 0 : Math.round(option.votes() * 100.0F / total);
            int filled = total <= 0 ? 0 : barWidth * option.votes() / total;
            context.method_25294(x + 8, rowY + 10, x + 8 + barWidth, rowY + 12, 0xFF2A2236);
            context.method_25294(x + 8, rowY + 10, x + 8 + filled, rowY + 12, 0xFFC8A8FF);
            String count = option.votes() + " · " + percent + "%";
            context.method_51433(tr, option.label(), x + 8, rowY, 0xFFFFFFFF, false);
            context.method_51433(tr, count, x + width - 8 - tr.method_1727(count), rowY, 0xFFBFAEFF, false);
            rowY += ROW_HEIGHT;
        }
    }

    private static long remainingNow() {
        return Math.max(0L, remainingMillis - Math.max(0L, System.currentTimeMillis() - localSyncMillis));
    }

    private static String formatDuration(long millis) {
        // Rounded up like the task overlay: 1 ms left shows "1с".
        long totalSeconds = (millis + 999L) / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes > 0L ? minutes + "м " + seconds + "с" : seconds + "с";
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsBoolean(); } catch (Exception ignored) { return fallback; }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsLong(); } catch (Exception ignored) { return fallback; }
    }

    private static String string(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsString(); } catch (Exception ignored) { return fallback; }
    }

    @Environment(EnvType.CLIENT)
    private record VoteOption(String label, int votes) {}
}
