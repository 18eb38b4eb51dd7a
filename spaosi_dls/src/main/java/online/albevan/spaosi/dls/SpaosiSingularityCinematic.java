package online.albevan.spaosi.dls;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The singularity cinematic: letterbox bars close in, the view darkens and a black core with a
 * violet glow grows in the middle of the screen under a title and subtitle, then everything fades
 * out. Started by nameplate_sync messages of kind "singularity_cinematic".
 */
@Environment(EnvType.CLIENT)
public final class SpaosiSingularityCinematic {
    private static final int FADE_TICKS = 20;
    private static final int DEFAULT_DURATION_TICKS = 200;

    private static boolean active;
    private static int ageTicks;
    private static int durationTicks;
    private static String title = "";
    private static String subtitle = "";

    private SpaosiSingularityCinematic() {}

    /**
     * Claims {"kind":"singularity_cinematic", "durationTicks", "title", "subtitle"}, which starts
     * the cinematic from the beginning; "enabled": false stops it. Other kinds and unreadable JSON
     * return false so the next handler may take the message.
     */
    public static boolean updateIfSingularityCinematic(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(rawJson).getAsJsonObject();
            if (!"singularity_cinematic".equalsIgnoreCase(string(root, "kind", ""))) return false;
            if (root.has("enabled") && !root.get("enabled").getAsBoolean()) {
                clear();
                return true;
            }
            // At least two fades long, so the fade-out never starts before the fade-in ends.
            durationTicks = Math.max(FADE_TICKS * 2, root.has("durationTicks") ? root.get("durationTicks").getAsInt() : DEFAULT_DURATION_TICKS);
            title = string(root, "title", "");
            subtitle = string(root, "subtitle", "");
            ageTicks = 0;
            active = true;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void tick() {
        if (!active) return;
        ageTicks++;
        if (ageTicks >= durationTicks) clear();
    }

    public static void clear() {
        active = false;
        ageTicks = 0;
    }

    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        if (!active || client == null || client.field_1772 == null) return;
        class_327 tr = client.field_1772;
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        // Fades in over the first 20 ticks and out over the last 20.
        float fade = Math.min(1.0F, Math.min(ageTicks, durationTicks - ageTicks) / (float) FADE_TICKS);
        float progress = ageTicks / (float) durationTicks;
        context.method_25294(0, 0, width, height, alpha(160 * fade, 0x0A0612));
        int bar = Math.round(height * 0.12F * fade);
        context.method_25294(0, 0, width, bar, alpha(255 * fade, 0x000000));
        context.method_25294(0, height - bar, width, height, alpha(255 * fade, 0x000000));

        // The core grows from 4 px to a quarter of the shorter side over the whole cinematic.
        int cx = width / 2;
        int cy = height / 2;
        int radius = 4 + Math.round((Math.min(width, height) / 4.0F - 4) * progress);
        context.method_25294(cx - radius - 4, cy - radius - 4, cx + radius + 4, cy + radius + 4, alpha(180 * fade, 0x8C4DFF));
        context.method_25294(cx - radius, cy - radius, cx + radius, cy + radius, alpha(255 * fade, 0x000000));

        int textY = Math.min(height - bar - 22, cy + radius + 10);
        context.method_51433(tr, title, cx - tr.method_1727(title) / 2, textY, alpha(255 * fade, 0xEFE8FF), false);
        context.method_51433(tr, subtitle, cx - tr.method_1727(subtitle) / 2, textY + 11, alpha(220 * fade, 0xBFAEFF), false);
    }

    private static int alpha(float alpha, int rgb) {
        return (Math.max(0, Math.min(255, Math.round(alpha))) << 24) | rgb;
    }

    private static String string(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsString(); } catch (Exception ignored) { return fallback; }
    }
}
