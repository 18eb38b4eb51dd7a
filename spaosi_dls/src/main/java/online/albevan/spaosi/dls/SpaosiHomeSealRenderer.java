/*
 * Draws camera-relative translucent edge cages for the seals in a SpaosiHomeSealState snapshot, on
 * the client side only. renderVolume filters seals by validity and distance. renderSeal then turns
 * each seal's block bounds into an offset box, and drawBox splits that box into twelve bars.
 * drawCuboid and quad emit six four-vertex faces per bar into one shared buffer. Static counters
 * and the lastSkip string record what the latest call did, debugLine reports them, and the
 * renderingExtras flag blocks re-entry while a pass is running.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9978;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class SpaosiHomeSealRenderer {
    /**
     * Compared with the distance from the camera to the nearest point of a seal's box, not to its
     * centre, so a large seal stays visible while the camera is far from its middle.
     */
    private static final double VISIBLE_DISTANCE = 118.0D;
    /**
     * Counts seals handed to renderSeal, so a seal that renderSeal drops for empty bounds still
     * uses up one of the slots.
     */
    private static final int MAX_RENDERED_SEALS = 8;
    private static final double EDGE_THICKNESS = 0.060D;
    /**
     * For a one-block box, EDGE_GAP equals half of EDGE_THICKNESS, so each bar stops exactly where
     * the crossing bar's cuboid ends.
     */
    private static final double EDGE_GAP = 0.030D;

    /**
     * True only between the point where renderVolume sets it and its finally block; a nested call
     * that sees it returns at once, and renderingExtras() exposes it.
     */
    private static boolean renderingExtras;
    private static int renderCalls;
    /**
     * Reset at the start of every renderVolume call and raised once per drawBox that emits all
     * twelve bars, so after a pass it holds the boxes drawn in that pass.
     */
    private static int renderedBoxes;
    private static String lastSkip = "init";

    private SpaosiHomeSealRenderer() {
    }

    public static boolean renderingExtras() {
        return renderingExtras;
    }

    public static boolean shouldHideVanillaBorder() {
        return false;
    }

    public static void renderFromWorldRenderer(class_9978 renderer, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
    }

    public static void renderExtraFromVanilla(class_9978 renderer, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
    }

    // Draws a thin edge cage around each nearby valid seal.
    public static void renderVolume(Matrix4f positionMatrix, class_243 cameraPos) {
        // renderCalls counts every call, skipped ones included, while renderedBoxes is cleared so
        // that a skipped call reports zero.
        renderCalls++;
        renderedBoxes = 0;
        if (renderingExtras) {
            lastSkip = "self-call";
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null || positionMatrix == null || cameraPos == null) {
            lastSkip = "no-client";
            return;
        }

        SpaosiHomeSealState.Snapshot snapshot = SpaosiHomeSealState.snapshot();
        if (snapshot == null || !snapshot.enabled()) {
            lastSkip = "state-off";
            return;
        }

        class_4597.class_4598 consumers = client.method_22940().method_23000();
        if (consumers == null) {
            lastSkip = "no-consumers";
            return;
        }

        // Set only after every early return, so the finally block is the one place that clears it,
        // and an exception while drawing cannot leave it stuck true.
        renderingExtras = true;
        try {
            class_4587 matrices = new class_4587();
            matrices.method_34425(positionMatrix);
            class_1921 meshLayer = class_12249.method_76023();
            // All seals write into this one buffer for the layer, which is drawn once after the
            // loop rather than once per seal.
            class_4588 quads = consumers.method_73477(meshLayer);
            int renderedSeals = 0;
            for (SpaosiHomeSealState.Seal seal : snapshot.seals()) {
                if (seal == null || !seal.valid() || !nearSeal(cameraPos, seal)) {
                    continue;
                }
                renderSeal(matrices, quads, cameraPos, seal);
                renderedSeals++;
                // The limit applies in list order, so when more than eight near seals exist, the
                // first eight in the snapshot are the ones drawn.
                if (renderedSeals >= MAX_RENDERED_SEALS) {
                    break;
                }
            }
            if (renderedBoxes > 0) {
                // Skipped when nothing was emitted, so an empty pass issues no draw for the layer.
                consumers.method_22994(meshLayer);
            }
            lastSkip = renderedBoxes == 0 ? "near-none" : "mesh:" + renderedBoxes;
        } catch (Throwable throwable) {
            // Any throwable is caught so a drawing error never escapes into the caller's frame;
            // only its simple class name is kept, in lastSkip.
            lastSkip = "mesh-failed:" + throwable.getClass().getSimpleName();
        } finally {
            renderingExtras = false;
        }
    }

    private static void renderSeal(class_4587 matrices, class_4588 quads, class_243 cameraPos, SpaosiHomeSealState.Seal seal) {
        // Seal bounds are inclusive block coordinates, so the max side adds 1.0 to reach the far
        // face. Subtracting the camera in double keeps the values small before quad casts them to
        // float. Example: minX 10, maxX 12 and camera x 10.5 give -0.5 to 2.5, a three-block span.
        double minX = seal.minX() - cameraPos.field_1352;
        double maxX = seal.maxX() + 1.0D - cameraPos.field_1352;
        double minY = seal.minY() - cameraPos.field_1351;
        double maxY = seal.maxY() + 1.0D - cameraPos.field_1351;
        double minZ = seal.minZ() - cameraPos.field_1350;
        double maxZ = seal.maxZ() + 1.0D - cameraPos.field_1350;
        if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
            return;
        }

        int tint = tint(seal);
        float r = red(tint);
        float g = green(tint);
        float b = blue(tint);
        float alpha = alpha(seal);
        drawBox(matrices, quads, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, alpha);
    }

    private static void drawBox(class_4587 matrices, class_4588 quads,
                                double minX, double minY, double minZ,
                                double maxX, double maxY, double maxZ,
                                float r, float g, float b, float alpha) {
        if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
            return;
        }

        double sx = maxX - minX;
        double sy = maxY - minY;
        double sz = maxZ - minZ;
        // Thickness is 22 percent of the shortest side, capped at EDGE_THICKNESS, and the gap is 6
        // percent, capped at EDGE_GAP. A one-block box gets 0.06 and 0.03, and a box with a 0.1
        // side gets 0.022 and 0.006. Boxes whose shortest side is about 0.009 or less are not
        // drawn.
        double thickness = Math.min(EDGE_THICKNESS, Math.min(Math.min(sx, sy), sz) * 0.22D);
        if (thickness <= 0.002D) {
            return;
        }
        double gap = Math.min(EDGE_GAP, Math.min(Math.min(sx, sy), sz) * 0.06D);
        // Bars are shortened by the gap at both ends along their own axis, while their centres
        // stay on the true edges at minX, maxX and so on.
        double x1 = minX + gap;
        double x2 = maxX - gap;
        double y1 = minY + gap;
        double y2 = maxY - gap;
        double z1 = minZ + gap;
        double z2 = maxZ - gap;
        if (x2 <= x1 || y2 <= y1 || z2 <= z1) {
            x1 = minX;
            x2 = maxX;
            y1 = minY;
            y2 = maxY;
            z1 = minZ;
            z2 = maxZ;
        }

        // Bottom edges.
        drawBarX(matrices, quads, x1, x2, minY, minZ, thickness, r, g, b, alpha);
        drawBarZ(matrices, quads, maxX, minY, z1, z2, thickness, r, g, b, alpha);
        drawBarX(matrices, quads, x1, x2, minY, maxZ, thickness, r, g, b, alpha);
        drawBarZ(matrices, quads, minX, minY, z1, z2, thickness, r, g, b, alpha);

        // Top edges.
        drawBarX(matrices, quads, x1, x2, maxY, minZ, thickness, r, g, b, alpha);
        drawBarZ(matrices, quads, maxX, maxY, z1, z2, thickness, r, g, b, alpha);
        drawBarX(matrices, quads, x1, x2, maxY, maxZ, thickness, r, g, b, alpha);
        drawBarZ(matrices, quads, minX, maxY, z1, z2, thickness, r, g, b, alpha);

        // Vertical corner posts.
        drawBarY(matrices, quads, minX, y1, y2, minZ, thickness, r, g, b, alpha);
        drawBarY(matrices, quads, maxX, y1, y2, minZ, thickness, r, g, b, alpha);
        drawBarY(matrices, quads, minX, y1, y2, maxZ, thickness, r, g, b, alpha);
        drawBarY(matrices, quads, maxX, y1, y2, maxZ, thickness, r, g, b, alpha);
        // Counted only after all twelve bars are emitted; drawCuboid may still drop a single
        // degenerate bar without affecting this count.
        renderedBoxes++;
    }

    private static void drawBarX(class_4587 matrices, class_4588 quads,
                                 double x1, double x2, double y, double z, double thickness,
                                 float r, float g, float b, float alpha) {
        // Each bar is a square-section cuboid centred on its edge line and reaching half the
        // thickness to each side, so half of it lies outside the box.
        double h = thickness * 0.5D;
        drawCuboid(matrices, quads, x1, y - h, z - h, x2, y + h, z + h, r, g, b, alpha);
    }

    private static void drawBarY(class_4587 matrices, class_4588 quads,
                                 double x, double y1, double y2, double z, double thickness,
                                 float r, float g, float b, float alpha) {
        double h = thickness * 0.5D;
        drawCuboid(matrices, quads, x - h, y1, z - h, x + h, y2, z + h, r, g, b, alpha);
    }

    private static void drawBarZ(class_4587 matrices, class_4588 quads,
                                 double x, double y, double z1, double z2, double thickness,
                                 float r, float g, float b, float alpha) {
        double h = thickness * 0.5D;
        drawCuboid(matrices, quads, x - h, y - h, z1, x + h, y + h, z2, r, g, b, alpha);
    }

    private static void drawCuboid(class_4587 matrices, class_4588 quads,
                                   double minX, double minY, double minZ,
                                   double maxX, double maxY, double maxZ,
                                   float r, float g, float b, float alpha) {
        if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
            return;
        }

        // One matrix entry serves all six faces because none of the bar helpers change the
        // transform.
        class_4587.class_4665 entry = matrices.method_23760();
        // Faces in order: z min, z max, x min, x max, y min, y max; each quad lists its four
        // corners around the face's edge.
        quad(entry, quads, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ, r, g, b, alpha);
        quad(entry, quads, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ, r, g, b, alpha);
        quad(entry, quads, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ, r, g, b, alpha);
        quad(entry, quads, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, r, g, b, alpha);
        quad(entry, quads, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ, r, g, b, alpha);
        quad(entry, quads, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ, r, g, b, alpha);
    }

    private static void quad(class_4587.class_4665 entry, class_4588 quads,
                             double x1, double y1, double z1,
                             double x2, double y2, double z2,
                             double x3, double y3, double z3,
                             double x4, double y4, double z4,
                             float r, float g, float b, float alpha) {
        // Every vertex gets the same colour, so a whole cage is drawn flat in one tint and alpha.
        quads.method_56824(entry, (float) x1, (float) y1, (float) z1).method_22915(r, g, b, alpha);
        quads.method_56824(entry, (float) x2, (float) y2, (float) z2).method_22915(r, g, b, alpha);
        quads.method_56824(entry, (float) x3, (float) y3, (float) z3).method_22915(r, g, b, alpha);
        quads.method_56824(entry, (float) x4, (float) y4, (float) z4).method_22915(r, g, b, alpha);
    }

    /**
     * Priority is foreign first, then the two styles compared case-insensitively, then the seal's
     * own colour. A colour of zero or below falls back to the same value as home_single.
     */
    private static int tint(SpaosiHomeSealState.Seal seal) {
        if (seal.foreign()) {
            return 0x0000EFFF;
        }
        if ("home_selection".equalsIgnoreCase(seal.style())) {
            return 0x00C77DFF;
        }
        if ("home_single".equalsIgnoreCase(seal.style())) {
            return 0x00B78CFF;
        }
        return seal.color() > 0 ? seal.color() : 0x00B78CFF;
    }

    /**
     * Follows the same priority as tint but ignores the colour field; any style other than
     * home_selection, home_single included, gets 0.72.
     */
    private static float alpha(SpaosiHomeSealState.Seal seal) {
        if (seal.foreign()) {
            return 0.92F;
        }
        if ("home_selection".equalsIgnoreCase(seal.style())) {
            return 0.88F;
        }
        return 0.72F;
    }

    /**
     * Measures from the camera to the nearest point of the box spanning min to max plus one on
     * each axis, and each delta stays zero while the camera lies within that axis range. Example:
     * camera x 0, seal x 100 to 105, with y and z inside, gives a distance of 100, within 118.
     */
    private static boolean nearSeal(class_243 cameraPos, SpaosiHomeSealState.Seal seal) {
        double x = cameraPos.field_1352;
        double y = cameraPos.field_1351;
        double z = cameraPos.field_1350;
        double dx = 0.0D;
        double dy = 0.0D;
        double dz = 0.0D;

        if (x < seal.minX()) {
            dx = seal.minX() - x;
        } else if (x > seal.maxX() + 1.0D) {
            dx = x - (seal.maxX() + 1.0D);
        }
        if (y < seal.minY()) {
            dy = seal.minY() - y;
        } else if (y > seal.maxY() + 1.0D) {
            dy = y - (seal.maxY() + 1.0D);
        }
        if (z < seal.minZ()) {
            dz = seal.minZ() - z;
        } else if (z > seal.maxZ() + 1.0D) {
            dz = z - (seal.maxZ() + 1.0D);
        }
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= VISIBLE_DISTANCE;
    }

    /**
     * Each channel takes one byte and maps 0..255 to 0..1, and the top byte is ignored. Example:
     * 0x336699 gives red 0.2, green 0.4 and blue 0.6.
     */
    private static float red(int color) {
        return ((color >> 16) & 0xFF) / 255.0F;
    }

    private static float green(int color) {
        return ((color >> 8) & 0xFF) / 255.0F;
    }

    private static float blue(int color) {
        return (color & 0xFF) / 255.0F;
    }

    public static String debugLine() {
        // The value labelled frames is renderedBoxes, the number of boxes drawn in the latest
        // call.
        return "homeSealRenderer=calls=" + renderCalls + ", frames=" + renderedBoxes + ", last=" + lastSkip;
    }
}
