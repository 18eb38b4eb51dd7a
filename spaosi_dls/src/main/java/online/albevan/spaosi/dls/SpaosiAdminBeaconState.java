package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Admin beacons the server last sent on nameplate_sync (kind "admin_beacons").
 * SpaosiAdminBeaconRenderer draws a beam for each one from snapshot().
 */
@Environment(EnvType.CLIENT)
public final class SpaosiAdminBeaconState {
    /**
     * Nothing ticks this class, so the list is dropped when it is read after expiring.
     */
    private static final long TTL_MILLIS = 120_000L;

    private static volatile Snapshot current;
    private static volatile long lastSyncMillis;

    private SpaosiAdminBeaconState() {
    }

    /**
     * Claims only kind "admin_beacons". The list replaces the previous one; a message that fails
     * to parse is refused and changes nothing.
     */
    public static boolean updateIfAdminBeacons(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"admin_beacons".equalsIgnoreCase(string(root, "kind"))) return false;
            List<Beacon> beacons = new ArrayList<>();
            JsonArray array = root.has("beacons") ? root.getAsJsonArray("beacons") : new JsonArray();
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                beacons.add(new Beacon(
                        string(object, "world"),
                        object.get("x").getAsDouble(),
                        object.get("z").getAsDouble(),
                        object.get("rgb").getAsInt() & 0xFFFFFF
                ));
            }
            boolean enabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
            current = new Snapshot(enabled, List.copyOf(beacons));
            lastSyncMillis = System.currentTimeMillis();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null when no beacons were sent or the last list has expired.
     */
    public static Snapshot snapshot() {
        Snapshot snapshot = current;
        if (snapshot != null && System.currentTimeMillis() - lastSyncMillis > TTL_MILLIS) {
            current = null;
            return null;
        }
        return snapshot;
    }

    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    /**
     * world is a dimension id or its path (blank: every world); rgb is the beam colour.
     */
    @Environment(EnvType.CLIENT)
    public record Beacon(String world, double x, double z, int rgb) {
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(boolean enabled, List<Beacon> beacons) {
    }
}
