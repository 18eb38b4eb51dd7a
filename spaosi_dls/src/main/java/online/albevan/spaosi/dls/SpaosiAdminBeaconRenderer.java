/*
 * Draws one extra beam for each enabled beacon in the shared SpaosiAdminBeaconState snapshot, when
 * called with the camera position and distances, skipping beacons in another world or more than
 * 100 blocks away horizontally. A static flag is set only while those beams are drawn, and a beam
 * count plus a status string record the last pass for debugLine. All of this state is static and
 * shared across calls.
 */
package online.albevan.spaosi.dls;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12078;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_9978;

@Environment(EnvType.CLIENT)
public final class SpaosiAdminBeaconRenderer {
    private static final double VISIBLE_DISTANCE = 100.0;
    private static final double BEAM_HALF_SIZE = 0.85;
    /**
     * Set only around the beacon loop and cleared in the finally block, so an exception while
     * drawing cannot leave it stuck on.
     */
    private static boolean renderingExtras;
    private static int renderedBeams;
    /**
     * One of "off", "no-world", "near-none" or "beams:N", describing the most recent call to
     * renderExtraFromVanilla.
     */
    private static String lastRender = "off";

    private SpaosiAdminBeaconRenderer() {
    }

    public static boolean renderingExtras() {
        return renderingExtras;
    }

    public static void renderExtraFromVanilla(class_9978 renderer, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        SpaosiAdminBeaconState.Snapshot snapshot = SpaosiAdminBeaconState.snapshot();
        // Any null input or a disabled snapshot draws nothing and resets the count and status.
        if (renderer == null || cameraPos == null || snapshot == null || !snapshot.enabled()) {
            renderedBeams = 0;
            lastRender = "off";
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            renderedBeams = 0;
            lastRender = "no-world";
            return;
        }
        renderingExtras = true;
        renderedBeams = 0;
        try {
            // This name is compared with each beacon's world through matchesClientWorld.
            String currentWorld = client.field_1687.method_27983().method_29177().method_12832();
            for (SpaosiAdminBeaconState.Beacon beacon : snapshot.beacons()) {
                if (beacon == null || !matchesClientWorld(beacon.world(), currentWorld)) continue;
                double dx = beacon.x() - cameraPos.field_1352;
                double dz = beacon.z() - cameraPos.field_1350;
                // skip beacons farther than 100 blocks horizontally
                if (dx * dx + dz * dz > VISIBLE_DISTANCE * VISIBLE_DISTANCE) continue;
                renderBeam(renderer, beacon, cameraPos, viewDistanceBlocks, farPlaneDistance);
            }
        } finally {
            renderingExtras = false;
        }
        // For example, three drawn beams give "beams:3", and zero gives "near-none".
        lastRender = renderedBeams == 0 ? "near-none" : "beams:" + renderedBeams;
    }

    public static String debugLine() {
        SpaosiAdminBeaconState.Snapshot snapshot = SpaosiAdminBeaconState.snapshot();
        if (snapshot == null || !snapshot.enabled()) {
            return "adminVBeacons=off";
        }
        // This counts every beacon in the snapshot, including those in other worlds or out of
        // range.
        return "adminVBeacons=" + snapshot.beacons().size() + " render=" + lastRender;
    }

    private static void renderBeam(class_9978 renderer, SpaosiAdminBeaconState.Beacon beacon, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        // The footprint is a 1.7-block square centred on the beacon, so x=10 spans 9.15 to 10.85.
        double minX = beacon.x() - BEAM_HALF_SIZE;
        double maxX = beacon.x() + BEAM_HALF_SIZE;
        double minZ = beacon.z() - BEAM_HALF_SIZE;
        double maxZ = beacon.z() + BEAM_HALF_SIZE;
        class_12078 state = new class_12078();
        state.field_63105 = minX;
        state.field_63106 = maxX;
        state.field_63107 = minZ;
        state.field_63108 = maxZ;
        state.field_63109 = beacon.rgb();
        state.field_63110 = 0.72;
        // The view distance is capped at 100, the same radius used to cull beacons.
        renderer.method_62322(state, cameraPos, Math.min(viewDistanceBlocks, VISIBLE_DISTANCE), farPlaneDistance);
        ++renderedBeams;
    }

    private static boolean matchesClientWorld(String configuredWorld, String currentWorld) {
        String configured = SpaosiAdminBeaconRenderer.normalizeWorldKey(configuredWorld);
        String current = SpaosiAdminBeaconRenderer.normalizeWorldKey(currentWorld);
        // A null or whitespace-only world name matches every world.
        if (configured.isBlank()) {
            return true;
        }
        if (configured.equals(current)) {
            return true;
        }
        // "world" and "overworld" count as the same world in either direction.
        return configured.equals("world") && current.equals("overworld") || configured.equals("overworld") && current.equals("world");
    }

    private static String normalizeWorldKey(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // strip a namespace prefix such as "minecraft:"
        int colon = normalized.indexOf(':');
        // A trailing colon leaves the value unchanged, so "minecraft:" stays as it is, while
        // "minecraft:the_nether" becomes "the_nether".
        if (colon >= 0 && colon + 1 < normalized.length()) {
            normalized = normalized.substring(colon + 1);
        }
        return normalized;
    }
}
