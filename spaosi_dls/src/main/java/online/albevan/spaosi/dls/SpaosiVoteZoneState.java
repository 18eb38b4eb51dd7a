/*
 * Holds the latest set of rectangular vote zones from a server message and draws each zone's sides
 * as tinted walls through the border renderer it is handed. updateIfVoteZone publishes an
 * immutable Snapshot through the volatile current field, and tick clears it on expiry or when
 * method_1562 returns null. renderExtraFromVanilla reads current once per frame and draws only the
 * walls near the camera. renderingExtras blocks re-entry while those renderer calls run, and
 * renderedWalls and lastError feed debugLine.
 */
package online.albevan.spaosi.dls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12078;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_9978;

/**
 * Vote zones the server last sent on nameplate_sync (kind "vote_zone"), drawn as walls around each
 * zone through the vanilla world-border box renderer, the way SpaosiTerritoryRenderer draws its
 * walls.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiVoteZoneState {
    /**
     * Only tick enforces this, so a stale set may still be drawn until the next tick runs.
     */
    private static final long TTL_MILLIS = 120_000L;
    /**
     * The RGB tint used for zones sent without "color".
     */
    private static final int DEFAULT_COLOR = 0xFFD23C;
    /**
     * Passed to isNearWallX and isNearWallZ as the distance limit for drawing a wall.
     */
    private static final double VISIBLE_DISTANCE = 28.0;
    /**
     * Each wall is a slab centred on the zone edge, reaching half a block to either side.
     */
    private static final double WALL_THICKNESS = 1.0;
    /**
     * Written into every box state as its alpha.
     */
    private static final double WALL_ALPHA = 0.55;

    private static volatile Snapshot current;
    private static volatile long lastSyncMillis;
    private static volatile String lastError = "";
    /**
     * Set while this class is calling the border renderer, so the mixin lets those calls through.
     */
    private static boolean renderingExtras;
    /**
     * Reset at the start of every render call, including calls that return early.
     */
    private static int renderedWalls;

    private SpaosiVoteZoneState() {
    }

    /**
     * Claims only kind "vote_zone". The zone list replaces the previous one; a message that fails
     * to parse is refused and changes nothing.
     */
    public static boolean updateIfVoteZone(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // The kind match ignores case; other kinds are left for another handler.
            if (!"vote_zone".equalsIgnoreCase(string(root, "kind"))) return false;
            List<Zone> zones = new ArrayList<>();
            // A missing "zones" key clears the zones; a value that is not an array throws and
            // refuses the message.
            JsonArray array = root.has("zones") ? root.getAsJsonArray("zones") : new JsonArray();
            for (JsonElement element : array) {
                // One bad entry throws and discards the whole message, because the list is stored
                // only after the loop.
                JsonObject object = element.getAsJsonObject();
                // The color is masked to its low 24 bits, so a sent 0x80FF0000 keeps only
                // 0xFF0000.
                zones.add(new Zone(
                        object.get("minX").getAsInt(),
                        object.get("maxX").getAsInt(),
                        object.get("minZ").getAsInt(),
                        object.get("maxZ").getAsInt(),
                        object.has("color") ? object.get("color").getAsInt() & 0xFFFFFF : DEFAULT_COLOR
                ));
            }
            boolean enabled = bool(root, "enabled", true);
            // An empty list, like enabled false, stores null and leaves nothing to draw.
            current = enabled && !zones.isEmpty() ? new Snapshot(string(root, "world"), List.copyOf(zones)) : null;
            lastSyncMillis = System.currentTimeMillis();
            lastError = "";
            return true;
        } catch (Exception exception) {
            lastError = exception.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Drops the zones once they expire, and all of them while there is no connection.
     */
    public static void tick(class_310 client) {
        // Only clears state; drawing happens in renderExtraFromVanilla.
        if (client == null || client.method_1562() == null
                || current != null && System.currentTimeMillis() - lastSyncMillis > TTL_MILLIS) {
            current = null;
        }
    }

    /**
     * True only inside the try block of renderExtraFromVanilla.
     */
    public static boolean renderingExtras() {
        return renderingExtras;
    }

    /**
     * Draws every near wall of every zone for one frame; farPlaneDistance is passed through
     * unchanged.
     */
    public static void renderExtraFromVanilla(class_9978 renderer, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        renderedWalls = 0;
        Snapshot snapshot = current;
        // While renderingExtras is set, a nested call returns at once and draws nothing.
        if (renderingExtras || snapshot == null || renderer == null || cameraPos == null) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return;
        // A blank world matches every world.
        String currentWorld = client.field_1687.method_27983().method_29177().method_12832();
        if (!snapshot.world().isBlank() && !snapshot.world().equals(currentWorld)) return;

        // Set before the first box and cleared in finally, so an exception in the renderer cannot
        // leave it stuck at true.
        renderingExtras = true;
        try {
            for (Zone zone : snapshot.zones()) {
                // Zones with inverted bounds are skipped; equal bounds still give a one-block
                // square.
                if (zone.maxX() < zone.minX() || zone.maxZ() < zone.minZ()) continue;
                // Inclusive block bounds: the far walls stand on the far faces of the last blocks.
                double minX = zone.minX();
                // Example: minX 10 and maxX 12 put walls at x 10.0 and 13.0, enclosing blocks 10,
                // 11 and 12.
                double maxX = zone.maxX() + 1.0;
                double minZ = zone.minZ();
                double maxZ = zone.maxZ() + 1.0;
                double half = WALL_THICKNESS * 0.5;
                // Each side is tested and drawn on its own, so a large zone may show only the
                // sides near the camera.
                if (SpaosiTerritoryRenderer.isNearWallX(minX, minZ, maxZ, cameraPos, VISIBLE_DISTANCE)) renderBox(renderer, minX - half, minX + half, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, zone.color());
                if (SpaosiTerritoryRenderer.isNearWallX(maxX, minZ, maxZ, cameraPos, VISIBLE_DISTANCE)) renderBox(renderer, maxX - half, maxX + half, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, zone.color());
                if (SpaosiTerritoryRenderer.isNearWallZ(minX, maxX, minZ, cameraPos, VISIBLE_DISTANCE)) renderBox(renderer, minX, maxX, minZ - half, minZ + half, cameraPos, viewDistanceBlocks, farPlaneDistance, zone.color());
                if (SpaosiTerritoryRenderer.isNearWallZ(minX, maxX, maxZ, cameraPos, VISIBLE_DISTANCE)) renderBox(renderer, minX, maxX, maxZ - half, maxZ + half, cameraPos, viewDistanceBlocks, farPlaneDistance, zone.color());
            }
        } finally {
            renderingExtras = false;
        }
    }

    private static void renderBox(class_9978 renderer, double minX, double maxX, double minZ, double maxZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint) {
        // A fresh state is filled for each wall, with the tint as RGB and WALL_ALPHA as its alpha.
        class_12078 state = new class_12078();
        state.field_63105 = minX;
        state.field_63106 = maxX;
        state.field_63107 = minZ;
        state.field_63108 = maxZ;
        state.field_63109 = tint;
        state.field_63110 = WALL_ALPHA;
        // The view distance is capped at 36 blocks before it reaches the renderer.
        renderer.method_62322(state, cameraPos, Math.min(viewDistanceBlocks, 36.0), farPlaneDistance);
        // Counts each call made, whatever the renderer ends up drawing.
        renderedWalls++;
    }

    public static String debugLine() {
        Snapshot snapshot = current;
        long age = lastSyncMillis <= 0L ? -1L : System.currentTimeMillis() - lastSyncMillis;
        return "voteZones=" + (snapshot == null ? 0 : snapshot.zones().size())
                + " world=" + (snapshot == null || snapshot.world().isBlank() ? "-" : snapshot.world())
                + " renderedWalls=" + renderedWalls
                + " syncAgeMs=" + age
                + " error=" + lastError;
    }

    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    /**
     * A non-primitive value throws, and the caller turns that into a refused message.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
        return object.get(key).getAsBoolean();
    }

    /**
     * Bounds are inclusive block coordinates; color is an RGB tint.
     */
    @Environment(EnvType.CLIENT)
    private record Zone(int minX, int maxX, int minZ, int maxZ, int color) {
    }

    /**
     * A blank world matches every world; zones is the immutable copy made by List.copyOf.
     */
    @Environment(EnvType.CLIENT)
    private record Snapshot(String world, List<Zone> zones) {
    }
}
