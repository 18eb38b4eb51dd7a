/*
 * Tracks which players should be drawn without armor, fed by JSON messages and queried for each
 * render state. update accepts only messages whose "kind" is "armor_visibility", optionally clears
 * first, then applies either a "targets" array or a single target, and a message without any
 * target sets a hide-everyone flag instead. shouldHideArmor resolves a player render state to an
 * entity through the client and checks that flag or the UUID set. All state is static in a
 * concurrent set and volatile fields, and debugLine reports the set size, the flag, the age of the
 * last successful update and the last error.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class SpaosiArmorVisibilityState {
    private static final Set<UUID> HIDDEN_PLAYERS = ConcurrentHashMap.newKeySet();
    private static volatile boolean legacyHideAll;
    /**
     * Stays 0 until the first successful update.
     */
    private static volatile long lastSyncMillis;
    /**
     * Simple class name of the exception from the last failed update, reset to empty on success.
     */
    private static volatile String lastError = "";

    private SpaosiArmorVisibilityState() {
    }

    public static void update(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) return;
        try {
            // Malformed JSON or a non-object root throws here and ends up in lastError, leaving
            // the state unchanged.
            JsonObject root = JsonParser.parseString(rawJson).getAsJsonObject();
            String kind = string(root, "kind", "");
            if (!"armor_visibility".equals(kind)) return;
            // Clearing runs before targets are applied, so one message can replace the whole set.
            if (bool(root, "clear", false)) {
                HIDDEN_PLAYERS.clear();
                legacyHideAll = false;
            }
            // When "targets" is an array, the top-level target keys and "hidden" are ignored and
            // non-object entries are skipped.
            JsonArray targets = array(root, "targets");
            if (targets != null) {
                for (JsonElement element : targets) {
                    if (element != null && element.isJsonObject()) {
                        updateTarget(element.getAsJsonObject());
                    }
                }
            } else {
                // The first non-blank of "target", "uuid" and "playerUuid" wins.
                String target = firstNonBlank(string(root, "target", ""), string(root, "uuid", ""), string(root, "playerUuid", ""));
                if (target.isBlank()) {
                    // Only the flag changes here; a missing "hidden" turns it off, and the
                    // per-player set is untouched.
                    legacyHideAll = bool(root, "hidden", false);
                } else {
                    updateTarget(target, bool(root, "hidden", false));
                }
            }
            // Reached only without an exception; invalid UUIDs are dropped inside updateTarget and
            // so never set lastError.
            lastSyncMillis = System.currentTimeMillis();
            lastError = "";
        } catch (Exception exception) {
            lastError = exception.getClass().getSimpleName();
        }
    }

    public static boolean shouldHideArmor(class_10034 state) {
        // Non-player states never hide armor; the state's field_53528 is looked up through
        // client.field_1687.method_8469 to find the entity.
        if (!(state instanceof class_10055 playerState)) return false;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return false;
        class_1297 entity = client.field_1687.method_8469(playerState.field_53528);
        if (!(entity instanceof class_742 player)) return false;
        // The flag hides armor for every player regardless of the set.
        return legacyHideAll || HIDDEN_PLAYERS.contains(player.method_5667());
    }

    /**
     * lastSyncMillis and lastError are kept, so debugLine still shows the last sync.
     */
    public static void clear() {
        HIDDEN_PLAYERS.clear();
        legacyHideAll = false;
    }

    public static String debugLine() {
        // -1 means no successful update yet.
        long age = lastSyncMillis <= 0L ? -1L : System.currentTimeMillis() - lastSyncMillis;
        return "armorHiddenTargets=" + HIDDEN_PLAYERS.size()
                + " armorLegacyHideAll=" + legacyHideAll
                + " armorSyncAgeMs=" + age
                + " armorError=" + lastError;
    }

    private static void updateTarget(JsonObject object) {
        if (object == null) return;
        String target = firstNonBlank(string(object, "target", ""), string(object, "uuid", ""), string(object, "playerUuid", ""));
        updateTarget(target, bool(object, "hidden", false));
    }

    /**
     * A target that is not a valid UUID after trimming is ignored; true adds it, false removes it,
     * and repeats are harmless.
     */
    private static void updateTarget(String target, boolean hidden) {
        if (target == null || target.isBlank()) return;
        try {
            UUID uuid = UUID.fromString(target.trim());
            if (hidden) HIDDEN_PLAYERS.add(uuid);
            else HIDDEN_PLAYERS.remove(uuid);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        // Null here tells update to fall back to the single-target form.
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonArray()) return null;
        return object.getAsJsonArray(key);
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        // A missing or JSON-null key gives the fallback, as does a value getAsBoolean cannot read.
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try {
            return object.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String string(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The chosen value is returned untrimmed; updateTarget trims it before parsing.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value;
        }
        return "";
    }
}
