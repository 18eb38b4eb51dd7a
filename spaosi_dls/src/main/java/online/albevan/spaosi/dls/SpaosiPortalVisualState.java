/*
 * Keeps the latest list of portal positions from a server message and, on each client tick, spawns
 * a turning ring of particles around every portal near the player. updateIfPortalVisuals publishes
 * an immutable Snapshot through the volatile current field. tick copies that field into a local
 * before drawing. lastSyncMillis drives both the expiry in tick and the age in debugLine.
 * lastError holds the class name of the last parse failure until a good message clears it, while
 * ticks and shownPortals are written only by tick.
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
import net.minecraft.class_2398;
import net.minecraft.class_310;

/**
 * Portals the server last sent on nameplate_sync (kind "portal_visuals"). Nothing else reads them:
 * each tick this class marks every nearby portal with a turning ring of particles, as
 * HomelanderLaserEffect draws its beams.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiPortalVisualState {
    /**
     * Counted from the last accepted message of this kind, so even an empty or disabled one
     * restarts it.
     */
    private static final long TTL_MILLIS = 120_000L;
    /**
     * A radius that is sent is used as is, so 0 puts all eight particles on the centre.
     */
    private static final double DEFAULT_RADIUS = 1.5;
    /**
     * Compared against the squared distance, so the limit becomes 48 × 48 = 2304.
     */
    private static final double VISIBLE_DISTANCE = 48.0;
    /**
     * The particles are spaced 2π / 8 ≈ 0.785 radians apart.
     */
    private static final int RING_POINTS = 8;

    /**
     * Null means there is nothing to draw: no message yet, disabled, an empty list, expired or
     * disconnected.
     */
    private static volatile Snapshot current;
    /**
     * Zero until the first accepted message; debugLine reports an age of -1 in that case.
     */
    private static volatile long lastSyncMillis;
    private static volatile String lastError = "";
    /**
     * Grows only on ticks that pass the world check, so the ring's phase stands still while the
     * player is in another world.
     */
    private static int ticks;
    /**
     * Portals drawn on the last tick, reset at the start of every tick.
     */
    private static int shownPortals;

    private SpaosiPortalVisualState() {
    }

    /**
     * Claims only kind "portal_visuals". The list replaces the previous one; a message that fails
     * to parse is refused and changes nothing.
     */
    public static boolean updateIfPortalVisuals(String json) {
        if (json == null || json.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // The kind match ignores case; a missing kind reads as empty and the message is left
            // for another handler.
            if (!"portal_visuals".equalsIgnoreCase(string(root, "kind"))) return false;
            List<Portal> portals = new ArrayList<>();
            // A missing "portals" key acts as an empty list and clears the portals; a value that
            // is not an array throws and the message is refused.
            JsonArray array = root.has("portals") ? root.getAsJsonArray("portals") : new JsonArray();
            for (JsonElement element : array) {
                // An entry that is not an object, or lacks x, y or z, throws here and discards the
                // whole message, because the list is only stored after the loop.
                JsonObject object = element.getAsJsonObject();
                portals.add(new Portal(
                        object.get("x").getAsDouble(),
                        object.get("y").getAsDouble(),
                        object.get("z").getAsDouble(),
                        object.has("radius") ? object.get("radius").getAsDouble() : DEFAULT_RADIUS
                ));
            }
            // "enabled" defaults to true when absent.
            boolean enabled = !root.has("enabled") || root.get("enabled").getAsBoolean();
            // A missing world becomes an empty string, which tick treats as matching every world.
            current = enabled && !portals.isEmpty() ? new Snapshot(string(root, "world"), List.copyOf(portals)) : null;
            lastSyncMillis = System.currentTimeMillis();
            lastError = "";
            return true;
        } catch (Exception exception) {
            // Only the exception's class name is kept; current and lastSyncMillis keep their old
            // values.
            lastError = exception.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Without a connection the portals are dropped, as they are once they expire. Portals in
     * another world or farther than 48 blocks from the player are not shown.
     */
    public static void tick(class_310 client) {
        // Cleared first so that every early return reports zero shown.
        shownPortals = 0;
        // Expiry is only enforced here, and a null method_1562 result drops even a fresh list.
        if (client == null || client.method_1562() == null
                || current != null && System.currentTimeMillis() - lastSyncMillis > TTL_MILLIS) {
            current = null;
            return;
        }
        Snapshot snapshot = current;
        // When any of these client fields is null nothing is drawn, but unlike the check above the
        // snapshot is kept.
        if (snapshot == null || client.field_1687 == null || client.field_1724 == null || client.field_1713 == null) return;
        // Compared with equals, so it must match the server's world string exactly, including
        // case.
        String world = client.field_1687.method_27983().method_29177().method_12832();
        if (!snapshot.world().isBlank() && !snapshot.world().equals(world)) return;

        ticks++;
        for (Portal portal : snapshot.portals()) {
            double dx = portal.x() - client.field_1724.method_23317();
            double dy = portal.y() - client.field_1724.method_23318();
            double dz = portal.z() - client.field_1724.method_23321();
            // A portal exactly 48 blocks away is still drawn.
            if (dx * dx + dy * dy + dz * dz > VISIBLE_DISTANCE * VISIBLE_DISTANCE) continue;
            // The ring turns by a tenth of a radian each tick.
            for (int i = 0; i < RING_POINTS; i++) {
                // Example: at ticks = 10 the first point sits at 1.0 radian and the next at 1.0 +
                // 0.785.
                double angle = ticks * 0.1 + i * (Math.PI * 2.0 / RING_POINTS);
                double x = portal.x() + Math.cos(angle) * portal.radius();
                double z = portal.z() + Math.sin(angle) * portal.radius();
                // Each particle starts at the portal's height with a small upward speed of 0.02
                // and no sideways motion.
                client.field_1713.method_3056(class_2398.field_11207, x, portal.y(), z, 0.0D, 0.02D, 0.0D);
            }
            // Counts portals in range, not particles.
            shownPortals++;
        }
    }

    public static String debugLine() {
        Snapshot snapshot = current;
        long age = lastSyncMillis <= 0L ? -1L : System.currentTimeMillis() - lastSyncMillis;
        return "portalVisuals=" + (snapshot == null ? 0 : snapshot.portals().size())
                + " shown=" + shownPortals
                + " syncAgeMs=" + age
                + " error=" + lastError;
    }

    /**
     * Returns "" for a missing or JSON-null key; an object value makes getAsString throw, and the
     * caller turns that into a refused message.
     */
    private static String string(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        return object.get(key).getAsString();
    }

    /**
     * Centre coordinates and ring radius in blocks, exactly as sent.
     */
    @Environment(EnvType.CLIENT)
    private record Portal(double x, double y, double z, double radius) {
    }

    @Environment(EnvType.CLIENT)
    private record Snapshot(String world, List<Portal> portals) {
    }
}
