/*
 * Draws home seal walls by sending box states to class_9978.method_62322, with one box for each
 * side of a seal's X/Z footprint. Each call resets its counters, then checks the client, the seal
 * snapshot and the current world. For each seal within 72 blocks horizontally it draws four walls,
 * each one block thick. renderingExtras stays raised around the loop, so the nested method_62322
 * calls pass straight through the same injected hook instead of recursing. renderedThisPass tells
 * the caller whether any wall was drawn, and renderedWalls and lastRender feed debugLine.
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
     * Horizontal distance from the camera to the nearest edge of a seal footprint; seals farther
     * away than this are skipped.
     */
    private static final double VISIBLE_DISTANCE = 72.0D;
    /**
     * Each wall is centred on its boundary line and reaches half this thickness to either side.
     */
    private static final double WALL_THICKNESS = 1.0D;

    /**
     * Raised only while the seal loop runs; the injected hook reads it to let nested draw calls
     * through untouched.
     */
    private static boolean renderingExtras;
    private static int renderedWalls;
    private static boolean renderedThisPass;
    /**
     * A short status tag that describes only the most recent call.
     */
    private static String lastRender = "off";

    private SpaosiHomeSealRenderer() {
    }

    public static boolean renderingExtras() {
        return renderingExtras;
    }

    public static boolean shouldHideVanillaBorder() {
        return renderedThisPass;
    }

    public static void renderExtraFromVanilla(class_9978 renderer, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        // These are reset before any early return, so a skipped pass can never keep a true flag
        // from an earlier call and hide the vanilla border by mistake.
        renderedWalls = 0;
        renderedThisPass = false;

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
        // A null or blank snapshot world matches every world; otherwise the seals draw only when
        // the names are equal.
        if (snapshot.world() != null && !snapshot.world().isBlank() && !snapshot.world().equals(currentWorld)) {
            lastRender = "world:" + currentWorld;
            return;
        }

        renderingExtras = true;
        try {
            for (SpaosiHomeSealState.Seal seal : snapshot.seals()) {
                if (!nearSeal(seal, cameraPos)) {
                    continue;
                }
                renderSeal(renderer, seal, cameraPos, viewDistanceBlocks, farPlaneDistance);
            }
        } finally {
            // Cleared in finally so that an exception thrown by a draw cannot leave nested calls
            // passing through for good.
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
        // Gap along X between the camera and the footprint, which ends at maxX + 1; the gap is
        // zero inside it. With minX 0, maxX 9 and camera x 85, dx is 75, so the seal is skipped if
        // dz is 0.
        double dx = x < seal.minX() ? seal.minX() - x : x > seal.maxX() + 1.0D ? x - (seal.maxX() + 1.0D) : 0.0D;
        double dz = z < seal.minZ() ? seal.minZ() - z : z > seal.maxZ() + 1.0D ? z - (seal.maxZ() + 1.0D) : 0.0D;
        return Math.sqrt(dx * dx + dz * dz) <= VISIBLE_DISTANCE;
    }

    private static void renderSeal(class_9978 renderer, SpaosiHomeSealState.Seal seal, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        double minX = seal.minX();
        // Max coordinates are inclusive block indices, so a seal with minX = maxX = 5 spans x 5 to
        // 6.
        double maxX = seal.maxX() + 1.0D;
        double minZ = seal.minZ();
        double maxZ = seal.maxZ() + 1.0D;
        // The mask drops the top byte of the colour, and opacity is fixed at 0.62 instead.
        int tint = seal.color() & 0x00FFFFFF;
        double alpha = 0.62D;

        renderVerticalXWall(renderer, minX, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
        renderVerticalXWall(renderer, maxX, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
        renderHorizontalZWall(renderer, minX, maxX, minZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
        renderHorizontalZWall(renderer, minX, maxX, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderVerticalXWall(class_9978 renderer, double wallX, double minZ, double maxZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint, double alpha) {
        // For wallX = 10 the box spans x 9.5 to 10.5 across the seal's whole Z range.
        renderCustomBox(renderer, wallX - WALL_THICKNESS / 2.0D, wallX + WALL_THICKNESS / 2.0D, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderHorizontalZWall(class_9978 renderer, double minX, double maxX, double wallZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint, double alpha) {
        renderCustomBox(renderer, minX, maxX, wallZ - WALL_THICKNESS / 2.0D, wallZ + WALL_THICKNESS / 2.0D, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderCustomBox(class_9978 renderer, double minX, double maxX, double minZ, double maxZ, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance, int tint, double alpha) {
        // Empty or inverted boxes are neither drawn nor counted, so they leave renderedThisPass
        // false.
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

        // View distance is capped at 80 blocks for these walls.
        renderer.method_62322(state, cameraPos, Math.min(viewDistanceBlocks, 80.0D), farPlaneDistance);
        renderedWalls++;
        // Any single drawn wall is enough for the caller to cancel the original call.
        renderedThisPass = true;
    }
}
