/*
 * Draws translucent walls around each home seal rectangle in the SpaosiHomeSealState snapshot by
 * passing hand-built class_12078 box states to the renderer's method_62322. The mixin hook calls
 * renderExtraFromVanilla, which checks the client, the snapshot and the world, then sends each
 * seal within reach of the camera to renderSeal. renderSeal makes four walls through
 * renderCustomBox. The static renderingExtras flag is set while these calls run, so the hook lets
 * them through, and renderedWalls and lastRender hold the latest outcome for debugLine.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12078;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_9978;

@Environment(EnvType.CLIENT)
public final class SpaosiHomeSealRenderer {
    /**
     * Horizontal distance in blocks from the camera to the closest point of a seal rectangle, up
     * to which the seal is drawn.
     */
    private static final double VISIBLE_DISTANCE = 48.0D;
    /**
     * Full thickness of each wall, centred on the rectangle edge, so it reaches 0.375 blocks to
     * each side.
     */
    private static final double WALL_THICKNESS = 0.75D;
    private static boolean renderingExtras;
    /**
     * Walls submitted during the current call; reset at its start, so every early return reports
     * zero.
     */
    private static int renderedWalls;
    /**
     * Short status of the latest call, shown by debugLine.
     */
    private static String lastRender = "off";

    private SpaosiHomeSealRenderer() {
    }

    public static boolean renderingExtras() {
        return renderingExtras;
    }

    public static void renderExtraFromVanilla(class_9978 renderer, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        renderedWalls = 0;
        if (renderingExtras) {
            lastRender = "self-call";
            return;
        }
        if (renderer == null || cameraPos == null) {
            lastRender = "no-renderer";
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            lastRender = "no-client";
            return;
        }

        SpaosiHomeSealState.Snapshot snapshot = SpaosiHomeSealState.snapshot();
        if (snapshot == null || !snapshot.enabled() || snapshot.seals().isEmpty()) {
            lastRender = "off";
            return;
        }
        String currentWorld = client.field_1687.method_27983().method_29177().method_12832();
        // A null or blank snapshot world skips this check, so the seals are drawn in any world.
        if (snapshot.world() != null && !snapshot.world().isBlank() && !snapshot.world().equals(currentWorld)) {
            lastRender = "world:" + currentWorld;
            return;
        }

        // Guards against re-entry through the border render hook while drawing the walls.
        renderingExtras = true;
        try {
            for (SpaosiHomeSealState.Seal seal : snapshot.seals()) {
                if (!nearSeal(seal, cameraPos)) {
                    continue;
                }
                renderSeal(renderer, seal, cameraPos, viewDistanceBlocks, farPlaneDistance);
            }
        } finally {
            // The reset sits in finally so a throwing render call cannot leave the flag set, which
            // would make the hook pass every later call straight through.
            renderingExtras = false;
        }
        lastRender = renderedWalls == 0 ? "near-none" : "rendered:" + renderedWalls;
    }

    public static String debugLine() {
        return "homeSealRenderer=rendered=" + renderedWalls + ", last=" + lastRender;
    }

    private static boolean nearSeal(SpaosiHomeSealState.Seal seal, class_243 cameraPos) {
        double x = cameraPos.field_1352;
        double z = cameraPos.field_1350;
        // The far edge is maxX + 1, so the last block column is covered; with minX = maxX = 10,
        // camera x = 12 gives dx = 1, x = 5 gives dx = 5, and x = 10.5 gives 0.
        double dx = x < seal.minX() ? seal.minX() - x : x > seal.maxX() + 1.0D ? x - (seal.maxX() + 1.0D) : 0.0D;
        double dz = z < seal.minZ() ? seal.minZ() - z : z > seal.maxZ() + 1.0D ? z - (seal.maxZ() + 1.0D) : 0.0D;
        // Height is ignored, so a seal counts as near at any camera Y.
        return Math.sqrt(dx * dx + dz * dz) <= VISIBLE_DISTANCE;
    }

    private static void renderSeal(class_9978 renderer, SpaosiHomeSealState.Seal seal, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        double minX = seal.minX();
        double maxX = seal.maxX() + 1.0D;
        double minZ = seal.minZ();
        double maxZ = seal.maxZ() + 1.0D;
        // The mask keeps only the low 24 colour bits, and the fixed alpha of 0.48 is passed
        // separately.
        int tint = seal.color() & 0x00FFFFFF;
        double alpha = 0.48D;

        // Two walls stand on the X edges and two on the Z edges, and they overlap by half the
        // thickness at each corner.
        renderVerticalXWall(renderer, minX, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
        renderVerticalXWall(renderer, maxX, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
        renderHorizontalZWall(renderer, minX, maxX, minZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
        renderHorizontalZWall(renderer, minX, maxX, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderVerticalXWall(class_9978 renderer, double wallX, double minZ, double maxZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint, double alpha) {
        double half = WALL_THICKNESS * 0.5D;
        // For wallX = 10 the box runs from 9.625 to 10.375.
        renderCustomBox(renderer, wallX - half, wallX + half, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderHorizontalZWall(class_9978 renderer, double minX, double maxX, double wallZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint, double alpha) {
        double half = WALL_THICKNESS * 0.5D;
        renderCustomBox(renderer, minX, maxX, wallZ - half, wallZ + half, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderCustomBox(class_9978 renderer, double minX, double maxX, double minZ, double maxZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint, double alpha) {
        // Empty or inverted boxes are skipped and not counted in renderedWalls.
        if (maxX <= minX || maxZ <= minZ) {
            return;
        }
        class_12078 state = new class_12078();
        state.field_63105 = minX;
        state.field_63106 = maxX;
        state.field_63107 = minZ;
        state.field_63108 = maxZ;
        state.field_63109 = tint;
        state.field_63110 = alpha;
        // The view distance passed on is at least 56, so 32 becomes 56 and 80 stays 80.
        renderer.method_62322(state, cameraPos, Math.max(viewDistanceBlocks, 56.0D), farPlaneDistance);
        renderedWalls++;
    }
}
