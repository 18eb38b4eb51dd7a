/*
 * Draws translucent wall boxes for the male and female anterooms and the center portal square,
 * using the world-border renderer passed in by a vanilla hook. renderExtraFromVanilla takes one
 * SpaosiTerritoryState snapshot and checks the enabled flag and world name. It then decides for
 * each side whether the shared wall is cut open around the portal. Each wall is tested for
 * distance to the camera and, if near enough, drawn as a one-block-thick box through
 * renderCustomBox. Static counters and lastSkip record the outcome of the last call for debugLine.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12078;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_9978;

/**
 * Draws explicit male/female anteroom walls and the center portal walls through the vanilla
 * world-border box renderer.
 *
 * Each anteroom gets a far wall, top/bottom walls and a shared wall towards the other side.
 * The shared wall is cut open around the center portal when the player may pass there.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiTerritoryRenderer {
    /**
     * RGB tints without an alpha byte; opacity is passed separately as the alpha of each box.
     */
    private static final int COLOR_CENTER = 0xFF3344;
    private static final int COLOR_MALE = 0x4AAEFF;
    private static final int COLOR_FEMALE = 0xFF7BCB;
    /**
     * Camera-to-wall distance in blocks up to which anteroom walls are drawn; the center square
     * uses the larger limit below.
     */
    private static final double VISIBLE_DISTANCE = 28.0;
    private static final double CENTER_VISIBLE_DISTANCE = 32.0;
    /**
     * A wall piece left beside the portal cutout is drawn only if it spans at least this many
     * blocks along Z.
     */
    private static final double MIN_WALL_SEGMENT = 2.0;
    private static final double WALL_THICKNESS = 1.0;

    /**
     * True only while this class is drawing its own walls, so a re-entrant hook call during that
     * span returns at once.
     */
    private static boolean renderingExtras;
    private static int clientTicks;
    private static int hookCalls;
    /**
     * Counts the boxes drawn by the latest call, not zones; reset at the start of every call.
     */
    private static int renderedZones;
    /**
     * Diagnostic text read only by debugLine.
     */
    private static String lastSkip = "not-started";

    private SpaosiTerritoryRenderer() {}

    /**
     * Only advances the tick counter shown in debugLine.
     */
    public static void tick() { tick(class_310.method_1551()); }
    public static void tick(class_310 client) {
        clientTicks++;
    }

    public static boolean renderingExtras() { return renderingExtras; }

    /**
     * Tells the caller whether the territory state is enabled; a null snapshot counts as disabled.
     */
    public static boolean shouldReplaceVanillaBorder() {
        SpaosiTerritoryState.Snapshot snapshot = SpaosiTerritoryState.snapshot();
        return snapshot != null && snapshot.enabled();
    }

    public static void renderExtraFromVanilla(
            class_9978 renderer,
            class_12078 originalState,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance
    ) {
        // Counted before any early return, so hookCalls includes calls that draw nothing.
        hookCalls++;
        renderedZones = 0;
        if (renderingExtras) {
            lastSkip = "self-call";
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null || renderer == null || cameraPos == null) {
            lastSkip = "no-client";
            return;
        }

        SpaosiTerritoryState.Snapshot snapshot = SpaosiTerritoryState.snapshot();
        if (snapshot == null || !snapshot.enabled()) {
            lastSkip = "state-off";
            return;
        }

        String currentWorld = client.field_1687.method_27983().method_29177().method_12832();
        // A null or blank world in the snapshot matches every world; otherwise the path of the
        // current world's key must match exactly.
        if (snapshot.world() != null && !snapshot.world().isBlank() && !snapshot.world().equals(currentWorld)) {
            lastSkip = "world:" + currentWorld + "!=" + snapshot.world();
            return;
        }

        // canEnterWomenWorld opens the pass on both sides, not only the female one.
        boolean canAll = snapshot.canEnterWomenWorld();
        boolean male = isMaleGender(snapshot.gender());
        boolean female = isFemaleGender(snapshot.gender());
        // The portal counts as open when the square is not closed, or when it is closed but this
        // player may still enter it.
        boolean portalSquareOpenForPlayer = !snapshot.portalSquareClosed() || snapshot.portalSquareCanEnter();

        /*
         * The shared wall is only cut open when the center portal is open for this player
         * and the player may use that side (or may enter everywhere).
         */
        boolean openMalePass = portalSquareOpenForPlayer && (canAll || male);
        boolean openFemalePass = portalSquareOpenForPlayer && (canAll || female);

        // The flag is set before drawing and cleared in finally, so an exception while drawing
        // cannot leave it stuck on and block every later call.
        renderingExtras = true;
        try {
            renderAnteroomWalls(renderer, snapshot.male(), snapshot.center(), cameraPos, viewDistanceBlocks, farPlaneDistance, COLOR_MALE, true, openMalePass);
            renderAnteroomWalls(renderer, snapshot.female(), snapshot.center(), cameraPos, viewDistanceBlocks, farPlaneDistance, COLOR_FEMALE, false, openFemalePass);
            renderPortalCrossWalls(renderer, snapshot.center(), cameraPos, viewDistanceBlocks, farPlaneDistance);
        } finally {
            renderingExtras = false;
        }
        // "near-none" means every wall was too far from the camera or had zero size.
        lastSkip = renderedZones == 0 ? "near-none" : "rendered:" + renderedZones;
    }

    private static void renderAnteroomWalls(
            class_9978 renderer,
            SpaosiTerritoryState.Zone zone,
            SpaosiTerritoryState.Zone center,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance,
            int tint,
            boolean maleSide,
            boolean cutoutAllowed
    ) {
        // Zones with inverted bounds are skipped entirely, as is a missing center, which the
        // shared wall needs for its cutout.
        if (zone == null || center == null || zone.maxX() < zone.minX() || zone.maxZ() < zone.minZ()) return;

        double minX = zone.minX();
        // Zone maxima are inclusive block coordinates, so +1.0 reaches the far face of the last
        // block: minX = maxX = 5 spans 5.0 to 6.0.
        double maxX = zone.maxX() + 1.0;
        double minZ = zone.minZ();
        double maxZ = zone.maxZ() + 1.0;

        /* Shared wall between male and female, with the center portal region cut out. */
        double sharedX = maleSide ? maxX : minX;
        // The male anteroom's shared wall is on its max-X edge and the female one's on its min-X
        // edge, so the two zones are expected to meet along X.
        renderSharedPassWall(renderer, sharedX, minZ, maxZ, center, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, cutoutAllowed);

        /* Far/outer wall of the anteroom. */
        double farX = maleSide ? minX : maxX;
        if (isNearWallX(farX, minZ, maxZ, cameraPos, VISIBLE_DISTANCE)) {
            // The far wall is drawn a little fainter (0.58) than the shared wall (0.62).
            renderVerticalXWall(renderer, farX, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, 0.58);
        }

        /* Top/bottom walls of the anteroom. */
        if (isNearWallZ(minX, maxX, minZ, cameraPos, VISIBLE_DISTANCE)) {
            renderHorizontalZWall(renderer, minX, maxX, minZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, 0.52);
        }
        if (isNearWallZ(minX, maxX, maxZ, cameraPos, VISIBLE_DISTANCE)) {
            renderHorizontalZWall(renderer, minX, maxX, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, 0.52);
        }
    }

    private static void renderSharedPassWall(
            class_9978 renderer,
            double wallX,
            double minZ,
            double maxZ,
            SpaosiTerritoryState.Zone center,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance,
            int tint,
            boolean cutoutAllowed
    ) {
        // The distance test covers the whole wall, so a wall that is out of range is skipped even
        // when a cutout would apply.
        if (!isNearWallX(wallX, minZ, maxZ, cameraPos, VISIBLE_DISTANCE)) return;

        double portalMinZ = Math.max(minZ, center.minZ());
        // Clamps the portal's Z span to the wall: with wall Z 0 to 21 and center blocks 8 to 12,
        // the cutout runs from 8 to 13.
        double portalMaxZ = Math.min(maxZ, center.maxZ() + 1.0);
        // No overlap between the portal and the wall along Z means there is nothing to cut, so the
        // whole wall is drawn.
        if (portalMaxZ <= portalMinZ) {
            renderVerticalXWall(renderer, wallX, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, 0.62);
            return;
        }

        if (!cutoutAllowed) {
            /* Passage not allowed for this player: keep the wall solid across the whole anteroom. */
            renderVerticalXWall(renderer, wallX, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, 0.62);
            return;
        }

        /* Split the wall around the center portal, skipping segments that are too short. */
        if (portalMinZ - minZ >= MIN_WALL_SEGMENT) {
            // In the 0-to-21 example this draws 0 to 8 and 13 to 21, as both pieces are 8 long; a
            // portal starting at Z 1 would leave a 1-block piece, which is dropped.
            renderVerticalXWall(renderer, wallX, minZ, portalMinZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, 0.62);
        }
        if (maxZ - portalMaxZ >= MIN_WALL_SEGMENT) {
            renderVerticalXWall(renderer, wallX, portalMaxZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, 0.62);
        }
    }

    private static void renderPortalCrossWalls(
            class_9978 renderer,
            SpaosiTerritoryState.Zone center,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance
    ) {
        // Skipped only when the center is missing or its bounds are inverted; the same inclusive
        // +1.0 rule as the anterooms applies.
        if (center == null || center.maxX() < center.minX() || center.maxZ() < center.minZ()) return;
        double minX = center.minX();
        double maxX = center.maxX() + 1.0;
        double minZ = center.minZ();
        double maxZ = center.maxZ() + 1.0;

        /* Walls along the two Z edges of the center portal square. */
        if (isNearWallZ(minX, maxX, minZ, cameraPos, CENTER_VISIBLE_DISTANCE)) {
            // Only the two Z-facing edges of the center square get walls; its X sides are covered
            // by the anterooms' shared walls.
            renderHorizontalZWall(renderer, minX, maxX, minZ, cameraPos, viewDistanceBlocks, farPlaneDistance, COLOR_CENTER, 0.55);
        }
        if (isNearWallZ(minX, maxX, maxZ, cameraPos, CENTER_VISIBLE_DISTANCE)) {
            renderHorizontalZWall(renderer, minX, maxX, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, COLOR_CENTER, 0.55);
        }
    }

    /**
     * Case-insensitive, so "man", "M" and "MAN" all match; null or any other value is neither male
     * nor female.
     */
    private static boolean isMaleGender(String gender) {
        return gender != null && (gender.equalsIgnoreCase("MAN") || gender.equalsIgnoreCase("M"));
    }

    private static boolean isFemaleGender(String gender) {
        return gender != null && (gender.equalsIgnoreCase("WOMAN") || gender.equalsIgnoreCase("W"));
    }

    /**
     * Distance from the camera to the nearest point of a wall along Z, ignoring Y. With the wall
     * at x=10 spanning z 0 to 20 and the camera at (14, 25): dz=5, dx=4, and sqrt(41) ≈ 6.4 is
     * within range.
     */
    static boolean isNearWallX(double wallX, double minZ, double maxZ, class_243 cameraPos, double distance) {
        double x = cameraPos.field_1352;
        double z = cameraPos.field_1350;
        // dz is zero while the camera is within the wall's Z span, so only the X gap counts there.
        double dz = z < minZ ? minZ - z : z > maxZ ? z - maxZ : 0.0;
        double dx = Math.abs(x - wallX);
        return Math.sqrt(dx * dx + dz * dz) <= distance;
    }

    /**
     * Same test with the axes swapped, for walls that run along X at a fixed Z.
     */
    static boolean isNearWallZ(double minX, double maxX, double wallZ, class_243 cameraPos, double distance) {
        double x = cameraPos.field_1352;
        double z = cameraPos.field_1350;
        double dx = x < minX ? minX - x : x > maxX ? x - maxX : 0.0;
        double dz = Math.abs(z - wallZ);
        return Math.sqrt(dx * dx + dz * dz) <= distance;
    }

    private static void renderVerticalXWall(
            class_9978 renderer,
            double wallX,
            double minZ,
            double maxZ,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance,
            int tint,
            double alpha
    ) {
        // The box is centred on the wall line: wallX 21 with thickness 1.0 gives X 20.5 to 21.5.
        renderCustomBox(renderer, wallX - WALL_THICKNESS * 0.5, wallX + WALL_THICKNESS * 0.5, minZ, maxZ, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderHorizontalZWall(
            class_9978 renderer,
            double minX,
            double maxX,
            double wallZ,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance,
            int tint,
            double alpha
    ) {
        renderCustomBox(renderer, minX, maxX, wallZ - WALL_THICKNESS * 0.5, wallZ + WALL_THICKNESS * 0.5, cameraPos, viewDistanceBlocks, farPlaneDistance, tint, alpha);
    }

    private static void renderCustomBox(
            class_9978 renderer,
            double minX,
            double maxX,
            double minZ,
            double maxZ,
            class_243 cameraPos,
            double viewDistanceBlocks,
            double farPlaneDistance,
            int tint,
            double alpha
    ) {
        // Boxes with zero or negative width are not drawn and not counted in renderedZones.
        if (maxX <= minX || maxZ <= minZ) return;

        // A fresh state is filled with the box bounds, tint and alpha for each wall, so the
        // vanilla state passed into the hook is never modified.
        class_12078 state = new class_12078();
        state.field_63105 = minX;
        state.field_63106 = maxX;
        state.field_63107 = minZ;
        state.field_63108 = maxZ;
        state.field_63109 = tint;
        state.field_63110 = alpha;

        /* Cap the view distance handed to the border renderer for these short walls. */
        double localViewDistance = Math.min(viewDistanceBlocks, 36.0);
        // For example, a view distance of 192 is passed on as 36.0, while the far plane goes
        // through unchanged.
        renderer.method_62322(state, cameraPos, localViewDistance, farPlaneDistance);
        renderedZones++;
    }

    /**
     * Reports counters and the last outcome; values reflect only the most recent hook call.
     */
    public static String debugLine() {
        return "territoryRenderer=ticks=" + clientTicks
                + ", hookCalls=" + hookCalls
                + ", renderedZones=" + renderedZones
                + ", last=" + lastSkip;
    }
}
