package online.albevan.spaosi.dls;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The territory the server last sent on nameplate_sync (kind "territory"): the male and female
 * anterooms, the centre portal square between them, and what this player may enter.
 * SpaosiTerritoryRenderer draws its walls from snapshot().
 */
@Environment(EnvType.CLIENT)
public final class SpaosiTerritoryState {
    /**
     * Measured from the last territory message; the walls vanish when the server stops sending.
     */
    private static final long TTL_MILLIS = 120_000L;

    private static volatile Snapshot current;
    private static volatile long lastSyncMillis;
    private static volatile String lastError = "";

    private SpaosiTerritoryState() {
    }

    /**
     * Claims only kind "territory". The whole message is read before anything changes, so a
     * message that fails to parse is refused (false) and leaves the current territory as it was.
     * "enabled": false clears the territory and still counts as handled.
     */
    public static boolean updateIfTerritory(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"territory".equalsIgnoreCase(string(root, "kind"))) return false;
            Snapshot next = new Snapshot(
                    bool(root, "enabled", true),
                    string(root, "world"),
                    string(root, "gender"),
                    bool(root, "canEnterWomenWorld", false),
                    bool(root, "portalSquareClosed", false),
                    bool(root, "portalSquareCanEnter", false),
                    zone(root, "male"),
                    zone(root, "female"),
                    zone(root, "center")
            );
            current = next.enabled() ? next : null;
            lastSyncMillis = System.currentTimeMillis();
            lastError = "";
            return true;
        } catch (Exception exception) {
            lastError = exception.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Null when no territory is set or the last one has expired.
     */
    public static Snapshot snapshot() {
        Snapshot snapshot = current;
        if (snapshot != null && System.currentTimeMillis() - lastSyncMillis > TTL_MILLIS) {
            current = null;
            return null;
        }
        return snapshot;
    }

    public static String debugLine() {
        Snapshot snapshot = snapshot();
        long age = lastSyncMillis <= 0L ? -1L : System.currentTimeMillis() - lastSyncMillis;
        if (snapshot == null) {
            return "territory=off syncAgeMs=" + age + " error=" + lastError;
        }
        return "territory=on world=" + (snapshot.world().isBlank() ? "-" : snapshot.world())
                + " gender=" + snapshot.gender()
                + " canEnterWomenWorld=" + snapshot.canEnterWomenWorld()
                + " portalSquareClosed=" + snapshot.portalSquareClosed()
                + " portalSquareCanEnter=" + snapshot.portalSquareCanEnter()
                + " zones=" + count(snapshot.male(), snapshot.female(), snapshot.center())
                + " syncAgeMs=" + age
                + " error=" + lastError;
    }

    private static int count(Zone... zones) {
        int count = 0;
        for (Zone zone : zones) {
            if (zone != null) count++;
        }
        return count;
    }

    /**
     * A missing zone is null, which the renderer skips. A zone given with bounds that are not
     * numbers makes the whole message fail.
     */
    private static Zone zone(JsonObject root, String key) {
        if (!root.has(key) || root.get(key).isJsonNull()) return null;
        JsonObject object = root.getAsJsonObject(key);
        return new Zone(
                object.get("minX").getAsInt(),
                object.get("maxX").getAsInt(),
                object.get("minZ").getAsInt(),
                object.get("maxZ").getAsInt()
        );
    }

    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        return object.get(key).getAsBoolean();
    }

    /**
     * Bounds are inclusive block coordinates.
     */
    @Environment(EnvType.CLIENT)
    public record Zone(int minX, int maxX, int minZ, int maxZ) {
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(
            boolean enabled,
            String world,
            String gender,
            boolean canEnterWomenWorld,
            boolean portalSquareClosed,
            boolean portalSquareCanEnter,
            Zone male,
            Zone female,
            Zone center
    ) {
    }
}
