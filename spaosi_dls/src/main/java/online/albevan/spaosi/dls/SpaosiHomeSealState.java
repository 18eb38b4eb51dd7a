package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Home seals the server last sent on nameplate_sync (kind "home_seals"). SpaosiHomeSealRenderer
 * draws a cage around each one from snapshot().
 */
@Environment(EnvType.CLIENT)
public final class SpaosiHomeSealState {
    private static final long TTL_MILLIS = 120_000L;

    private static volatile Snapshot current;
    private static volatile long lastSyncMillis;

    private SpaosiHomeSealState() {
    }

    /**
     * Claims only kind "home_seals". The list replaces the previous one; a message that fails to
     * parse is refused and changes nothing.
     */
    public static boolean updateIfHomeSeals(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"home_seals".equalsIgnoreCase(string(root, "kind"))) return false;
            List<Seal> seals = new ArrayList<>();
            JsonArray array = root.has("seals") ? root.getAsJsonArray("seals") : new JsonArray();
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                seals.add(new Seal(
                        object.get("minX").getAsInt(),
                        object.get("maxX").getAsInt(),
                        object.get("minY").getAsInt(),
                        object.get("maxY").getAsInt(),
                        object.get("minZ").getAsInt(),
                        object.get("maxZ").getAsInt(),
                        object.has("color") ? object.get("color").getAsInt() : 0,
                        string(object, "style"),
                        object.has("foreign") && object.get("foreign").getAsBoolean()
                ));
            }
            boolean enabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
            current = new Snapshot(enabled, List.copyOf(seals));
            lastSyncMillis = System.currentTimeMillis();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null when no seals were sent or the last list has expired.
     */
    public static Snapshot snapshot() {
        Snapshot snapshot = current;
        if (snapshot != null && System.currentTimeMillis() - lastSyncMillis > TTL_MILLIS) {
            current = null;
            return null;
        }
        return snapshot;
    }

    /**
     * Drops the seals once they expire, and while there is no connection.
     */
    public static void tick(class_310 client) {
        if (client == null || client.method_1562() == null) {
            current = null;
            return;
        }
        snapshot();
    }

    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    /**
     * Bounds are inclusive block coordinates. color is an RGB tint (0 or below: the renderer's
     * default); style is "home_single", "home_selection" or another; a foreign seal belongs to
     * someone else.
     */
    @Environment(EnvType.CLIENT)
    public record Seal(int minX, int maxX, int minY, int maxY, int minZ, int maxZ, int color, String style, boolean foreign) {
        public boolean valid() {
            return maxX >= minX && maxY >= minY && maxZ >= minZ;
        }
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(boolean enabled, List<Seal> seals) {
    }
}
