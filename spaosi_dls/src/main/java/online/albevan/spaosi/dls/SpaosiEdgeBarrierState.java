package online.albevan.spaosi.dls;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12078;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_7285;
import net.minecraft.class_9978;

/**
 * The edge barrier the server last sent on nameplate_sync (kind "edge_barrier"): a square that
 * replaces the vanilla world border. Its walls are drawn through the border renderer, and
 * SpaosiEdgeFogModifier thickens the fog as the player nears an edge.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiEdgeBarrierState {
    private static final long TTL_MILLIS = 120_000L;
    /**
     * The fog colour SpaosiEdgeFogModifier falls back to, used when the message gives none.
     */
    private static final int DEFAULT_COLOR = 0x18131A;
    private static final double DEFAULT_FOG_DISTANCE = 24.0;
    /**
     * Where the fog is full when the player stands on the edge.
     */
    private static final float EDGE_FOG_END = 6.0F;
    private static final double VISIBLE_DISTANCE = 28.0;
    private static final double WALL_THICKNESS = 1.0;
    private static final double WALL_ALPHA = 0.62;

    private static volatile Barrier current;
    private static volatile long lastSyncMillis;
    private static volatile String lastError = "";
    /**
     * Set while this class is calling the border renderer, so the mixin lets those calls through.
     */
    private static boolean renderingExtras;
    private static int renderedWalls;

    private SpaosiEdgeBarrierState() {
    }

    /**
     * Claims only kind "edge_barrier". A message that fails to parse is refused and changes
     * nothing; "enabled": false removes the barrier.
     */
    public static boolean updateIfEdgeBarrier(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!"edge_barrier".equalsIgnoreCase(string(root, "kind"))) return false;
            boolean enabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
            Barrier next = enabled ? new Barrier(
                    string(root, "world"),
                    root.get("minX").getAsInt(),
                    root.get("maxX").getAsInt(),
                    root.get("minZ").getAsInt(),
                    root.get("maxZ").getAsInt(),
                    // At least one block, so the intensity never divides by zero.
                    root.has("fogDistance") ? Math.max(1.0, root.get("fogDistance").getAsDouble()) : DEFAULT_FOG_DISTANCE,
                    root.has("color") ? root.get("color").getAsInt() & 0xFFFFFF : DEFAULT_COLOR
            ) : null;
            current = next;
            lastSyncMillis = System.currentTimeMillis();
            lastError = "";
            return true;
        } catch (Exception exception) {
            lastError = exception.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Drops the barrier once it expires, and while there is no connection.
     */
    public static void tick(class_310 client) {
        if (client == null || client.method_1562() == null
                || current != null && System.currentTimeMillis() - lastSyncMillis > TTL_MILLIS) {
            current = null;
        }
    }

    public static boolean renderingExtras() {
        return renderingExtras;
    }

    /**
     * True whenever a barrier is set, in any world.
     */
    public static boolean shouldHideVanillaBorder() {
        return current != null;
    }

    public static void renderExtraFromVanilla(class_9978 renderer, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        renderedWalls = 0;
        Barrier barrier = current;
        if (renderingExtras || renderer == null || cameraPos == null || !matchesWorld(barrier, currentWorld())) return;

        double minX = barrier.minX();
        double maxX = barrier.maxX() + 1.0;
        double minZ = barrier.minZ();
        double maxZ = barrier.maxZ() + 1.0;
        double half = WALL_THICKNESS * 0.5;
        renderingExtras = true;
        try {
            if (Math.abs(cameraPos.field_1352 - minX) <= VISIBLE_DISTANCE) renderBox(renderer, minX - half, minX + half, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, barrier.color());
            if (Math.abs(cameraPos.field_1352 - maxX) <= VISIBLE_DISTANCE) renderBox(renderer, maxX - half, maxX + half, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, barrier.color());
            if (Math.abs(cameraPos.field_1350 - minZ) <= VISIBLE_DISTANCE) renderBox(renderer, minX, maxX, minZ - half, minZ + half, cameraPos, viewDistanceBlocks, farPlaneDistance, barrier.color());
            if (Math.abs(cameraPos.field_1350 - maxZ) <= VISIBLE_DISTANCE) renderBox(renderer, minX, maxX, maxZ - half, maxZ + half, cameraPos, viewDistanceBlocks, farPlaneDistance, barrier.color());
        } finally {
            renderingExtras = false;
        }
    }

    private static void renderBox(class_9978 renderer, double minX, double maxX, double minZ, double maxZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint) {
        class_12078 state = new class_12078();
        state.field_63105 = minX;
        state.field_63106 = maxX;
        state.field_63107 = minZ;
        state.field_63108 = maxZ;
        state.field_63109 = tint;
        state.field_63110 = WALL_ALPHA;
        renderer.method_62322(state, cameraPos, Math.min(viewDistanceBlocks, 36.0), farPlaneDistance);
        renderedWalls++;
    }

    /**
     * 0 deep inside the barrier, rising to 1 at an edge and beyond it. For example, with a fog
     * distance of 24 a player 6 blocks from the nearest edge gets 0.75.
     */
    public static double fogIntensityForCamera(class_243 pos, String worldKey) {
        Barrier barrier = current;
        if (pos == null || !matchesWorld(barrier, worldKey)) return 0.0;
        double toEdge = Math.min(
                Math.min(pos.field_1352 - barrier.minX(), barrier.maxX() + 1.0 - pos.field_1352),
                Math.min(pos.field_1350 - barrier.minZ(), barrier.maxZ() + 1.0 - pos.field_1350));
        return Math.max(0.0, Math.min(1.0, 1.0 - toEdge / barrier.fogDistance()));
    }

    /**
     * Pulls the fog in with the intensity: at 1 it starts at the camera and is full at 6 blocks.
     */
    public static void applyRealFog(class_7285 data, class_243 pos, String worldKey) {
        double intensity = fogIntensityForCamera(pos, worldKey);
        if (data == null || intensity <= 0.0) return;
        data.field_60582 = (float) (data.field_60582 * (1.0 - intensity));
        data.field_60584 = (float) (data.field_60584 + (EDGE_FOG_END - data.field_60584) * intensity);
    }

    public static int fogColorForCamera(class_243 pos, String worldKey) {
        Barrier barrier = current;
        return matchesWorld(barrier, worldKey) ? barrier.color() : DEFAULT_COLOR;
    }

    /**
     * Only the path of the dimension id is compared; a blank barrier world matches every world.
     */
    private static boolean matchesWorld(Barrier barrier, String worldKey) {
        return barrier != null && (barrier.world().isBlank() || barrier.world().equals(worldKey));
    }

    private static String currentWorld() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return null;
        return client.field_1687.method_27983().method_29177().method_12832();
    }

    public static String debugLine() {
        Barrier barrier = current;
        long age = lastSyncMillis <= 0L ? -1L : System.currentTimeMillis() - lastSyncMillis;
        if (barrier == null) {
            return "edgeBarrier=off syncAgeMs=" + age + " error=" + lastError;
        }
        return "edgeBarrier=on world=" + (barrier.world().isBlank() ? "-" : barrier.world())
                + " x=" + barrier.minX() + ".." + barrier.maxX()
                + " z=" + barrier.minZ() + ".." + barrier.maxZ()
                + " fogDistance=" + barrier.fogDistance()
                + " renderedWalls=" + renderedWalls
                + " syncAgeMs=" + age
                + " error=" + lastError;
    }

    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    /**
     * Bounds are inclusive block coordinates; color is the RGB of the walls and the fog.
     */
    @Environment(EnvType.CLIENT)
    private record Barrier(String world, int minX, int maxX, int minZ, int maxZ, double fogDistance, int color) {
    }
}
