/*
 * Keeps a client-side armor-hiding flag that the server sets through JSON sync messages and that
 * render code queries. update accepts only objects whose kind is "armor_visibility", storing
 * hidden and the sync time, and records the exception name when parsing fails. shouldHideArmor
 * returns true only while the flag is set and the render state is a class_10055 whose field_53528
 * resolves in the client's field_1687 to a class_742.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class SpaosiArmorVisibilityState {
    /**
     * Volatile, so a value written by update is seen by any thread that later reads it for
     * rendering or debugging.
     */
    private static volatile boolean hidden;
    private static volatile long lastSyncMillis;
    private static volatile String lastError = "";

    private SpaosiArmorVisibilityState() {
    }

    public static void update(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return;
        try {
            JsonObject root = JsonParser.parseString(rawJson).getAsJsonObject();
            String kind = string(root, "kind", "");
            // A message of another kind returns here and leaves every field as it was, lastError
            // included.
            if (!"armor_visibility".equals(kind)) return;
            hidden = bool(root, "hidden", false);
            lastSyncMillis = System.currentTimeMillis();
            lastError = "";
        } catch (Exception exception) {
            lastError = exception.getClass().getSimpleName();
        }
    }

    public static boolean shouldHideArmor(class_10034 state) {
        if (!hidden || !(state instanceof class_10055 playerState)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            return false;
        }
        class_1297 entity = client.field_1687.method_8469(playerState.field_53528);
        return entity instanceof class_742;
    }

    public static String debugLine() {
        // An age of -1 means no armor_visibility message has been accepted yet.
        long age = lastSyncMillis <= 0L ? -1L : System.currentTimeMillis() - lastSyncMillis;
        return "armorHidden=" + hidden + " armorSyncAgeMs=" + age + " armorError=" + lastError;
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsBoolean(); } catch (Exception ignored) { return fallback; }
    }

    private static String string(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try { return object.get(key).getAsString(); } catch (Exception ignored) { return fallback; }
    }
}
