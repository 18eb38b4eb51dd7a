/*
 * Emits red particles that outline up to three nearby seal boxes read from SpaosiHomeSealState.
 * renderVolume is the only method that emits: it checks a re-entry flag, the client, the state
 * snapshot and a wall-clock throttle, then calls renderSealParticleLines for each valid seal in
 * range. That method draws the box edges, a sparse grid of wall points and eight corner accents,
 * all drawn from one ParticleBudget per seal. Static counters and a last-outcome string persist
 * across calls and are reported by debugLine; the two worldRenderer hooks do nothing.
 */
package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_9978;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class SpaosiHomeSealRenderer {
    /**
     * Added to the seal's larger horizontal half-extent in nearSeal, so a seal 20 blocks wide is
     * in range up to 122 blocks from its centre.
     */
    private static final double VISIBLE_DISTANCE = 112.0;

    /**
     * Предел числа партиклей, выпускаемых для одной печати за один проход.
     */
    private static final int MAX_PARTICLES_PER_SEAL = 860;
    /**
     * Counts only seals that pass the null, validity and distance checks; further seals in list
     * order are skipped for that call.
     */
    private static final int MAX_RENDERED_SEALS = 3;
    /**
     * Calls that arrive sooner than this after the last emission return without drawing, so the
     * emission rate is tied to wall-clock time rather than to how often renderVolume is called.
     */
    private static final long PARTICLE_EMIT_INTERVAL_MILLIS = 220L;

    /**
     * Edge points use RED_DUST, corner accents BRIGHT_RED_DUST and interior wall points
     * DARK_RED_DUST; all three are built once and reused for every particle.
     */
    private static final class_2390 RED_DUST = new class_2390(0xFF1010, 1.15F);
    private static final class_2390 BRIGHT_RED_DUST = new class_2390(0xFF3030, 1.55F);
    private static final class_2390 DARK_RED_DUST = new class_2390(0xB40000, 0.72F);

    /**
     * True only while renderVolume's emission loop runs, so a nested renderVolume call made during
     * that time is rejected as "self-call".
     */
    private static boolean renderingExtras;
    /**
     * renderCalls counts every invocation, skipped ones included; renderedParts and
     * renderedMarkers are reset at the start of each call, so they describe only the latest call.
     */
    private static int renderCalls;
    private static int renderedParts;
    private static int renderedMarkers;
    /**
     * Starts at zero, so the first call always passes the throttle.
     */
    private static long lastParticleEmitMillis;

    /**
     * Outcome of the latest renderVolume call, exposed only through debugLine.
     */
    private static String lastSkip = "init";

    private SpaosiHomeSealRenderer() {
    }

    public static boolean renderingExtras() {
        return renderingExtras;
    }

    /**
     * Returns false unconditionally; no field affects it.
     */
    public static boolean shouldHideVanillaBorder() {
        return false;
    }

    /**
     * Neither this hook nor renderExtraFromVanilla updates the counters or lastSkip, so debugLine
     * does not reflect calls made through them.
     */
    public static void renderFromWorldRenderer(
            class_9978 worldRenderer,
            class_243 cameraPos,
            double renderDistance,
            double gameRenderDistance
    ) {
        // no-op
    }

    public static void renderExtraFromVanilla(
            class_9978 worldRenderer,
            class_243 cameraPos,
            double renderDistance,
            double gameRenderDistance
    ) {
        // no-op
    }

    /**
     * modelMatrix is not read; only cameraPos drives the distance tests. Checks run in a fixed
     * order, and the first one that fails records its reason and returns, leaving renderedParts
     * and renderedMarkers at zero.
     */
    public static void renderVolume(Matrix4f modelMatrix, class_243 cameraPos) {
        renderCalls++;
        renderedParts = 0;
        renderedMarkers = 0;

        // The flag is read but not changed here, so the outer call's finally block still clears
        // it.
        if (renderingExtras) {
            lastSkip = "self-call";
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null || cameraPos == null) {
            lastSkip = "no-client";
            return;
        }

        SpaosiHomeSealState.Snapshot state = SpaosiHomeSealState.snapshot();
        if (state == null || !state.enabled()) {
            lastSkip = "state-off";
            return;
        }

        long now = System.currentTimeMillis();
        // Example: last emission at 1000 and now 1150 gives 150, so the call is throttled; at 1220
        // the gap is 220 and it passes. The timestamp moves only on success, so throttled calls do
        // not push back the next emission. If the clock goes backwards, the difference is negative
        // and calls stay throttled until it catches up.
        if (now - lastParticleEmitMillis < PARTICLE_EMIT_INTERVAL_MILLIS) {
            lastSkip = "throttle";
            return;
        }
        lastParticleEmitMillis = now;

        // Set before the loop and cleared in finally, so an exception while emitting cannot leave
        // the flag stuck true and turn every later call into "self-call".
        renderingExtras = true;
        try {
            int rendered = 0;
            for (var seal : state.seals()) {
                // Skipped seals do not count toward MAX_RENDERED_SEALS.
                if (seal == null || !seal.valid() || !nearSeal(cameraPos, seal)) {
                    continue;
                }

                renderSealParticleLines(client, seal);

                rendered++;
                if (rendered >= MAX_RENDERED_SEALS) {
                    break;
                }
            }

            // renderedParts rises only for seals whose bounds are well ordered, so "near-none"
            // also covers seals that were in range but had inverted bounds.
            lastSkip = renderedParts == 0 ? "near-none" : "particles:" + renderedMarkers;
        } catch (Throwable e) {
            lastSkip = "particle-failed:" + e.getClass().getSimpleName();
        } finally {
            renderingExtras = false;
        }
    }

    /**
     * All particles for one seal share a budget of MAX_PARTICLES_PER_SEAL. Groups are drawn in the
     * order X edges, Z edges, Y edges, wall hints, corners, so once the budget runs out the later
     * groups are the ones dropped.
     */
    private static void renderSealParticleLines(
            class_310 client,
            SpaosiHomeSealState.Seal seal
    ) {
        int rawMinX = seal.minX();
        int rawMaxX = seal.maxX();
        int rawMinY = seal.minY();
        int rawMaxY = seal.maxY();
        int rawMinZ = seal.minZ();
        int rawMaxZ = seal.maxZ();
        // Inverted bounds return before anything is spawned or counted.
        if (rawMaxX < rawMinX || rawMaxY < rawMinY || rawMaxZ < rawMinZ) {
            return;
        }

        // Sizes are inclusive block counts: min 10 and max 19 give 10.
        int sizeX = Math.max(1, rawMaxX - rawMinX + 1);
        int sizeY = Math.max(1, rawMaxY - rawMinY + 1);
        int sizeZ = Math.max(1, rawMaxZ - rawMinZ + 1);

        int largestAxis = Math.max(sizeX, Math.max(sizeY, sizeZ));
        // Example: a box 30 blocks long on its largest axis gets step 2 on every axis.
        int step = particleStep(largestAxis);

        ParticleBudget budget = new ParticleBudget(MAX_PARTICLES_PER_SEAL);

        // The 0.5 offset places particles at block centres instead of block corners.
        double minX = rawMinX + 0.5D;
        double maxX = rawMaxX + 0.5D;
        double minY = rawMinY + 0.5D;
        double maxY = rawMaxY + 0.5D;
        double minZ = rawMinZ + 0.5D;
        double maxZ = rawMaxZ + 0.5D;

        // Each pass marks the four edges parallel to X. Stepping starts at the minimum, so the far
        // end is hit only when the span divides evenly: min 0, max 5 and step 2 visit 0, 2, 4. The
        // corner accents drawn later cover the ends.
        for (int x = rawMinX; x <= rawMaxX; x += step) {
            double px = x + 0.5D;
            thickParticlePoint(client, px, minY, minZ, budget, Axis.X, false);
            thickParticlePoint(client, px, minY, maxZ, budget, Axis.X, false);
            thickParticlePoint(client, px, maxY, minZ, budget, Axis.X, false);
            thickParticlePoint(client, px, maxY, maxZ, budget, Axis.X, false);
        }

        for (int z = rawMinZ; z <= rawMaxZ; z += step) {
            double pz = z + 0.5D;
            thickParticlePoint(client, minX, minY, pz, budget, Axis.Z, false);
            thickParticlePoint(client, maxX, minY, pz, budget, Axis.Z, false);
            thickParticlePoint(client, minX, maxY, pz, budget, Axis.Z, false);
            thickParticlePoint(client, maxX, maxY, pz, budget, Axis.Z, false);
        }

        for (int y = rawMinY; y <= rawMaxY; y += step) {
            double py = y + 0.5D;
            thickParticlePoint(client, minX, py, minZ, budget, Axis.Y, false);
            thickParticlePoint(client, minX, py, maxZ, budget, Axis.Y, false);
            thickParticlePoint(client, maxX, py, minZ, budget, Axis.Y, false);
            thickParticlePoint(client, maxX, py, maxZ, budget, Axis.Y, false);
        }

        renderWallHintParticles(
                client,
                rawMinX,
                rawMaxX,
                rawMinY,
                rawMaxY,
                rawMinZ,
                rawMaxZ,
                minX,
                maxX,
                minZ,
                maxZ,
                step,
                budget
        );

        brightCorner(client, minX, minY, minZ, budget);
        brightCorner(client, minX, minY, maxZ, budget);
        brightCorner(client, maxX, minY, minZ, budget);
        brightCorner(client, maxX, minY, maxZ, budget);
        brightCorner(client, minX, maxY, minZ, budget);
        brightCorner(client, minX, maxY, maxZ, budget);
        brightCorner(client, maxX, maxY, minZ, budget);
        brightCorner(client, maxX, maxY, maxZ, budget);

        renderedParts++;
    }

    /**
     * Coarser spacing for larger boxes keeps edge counts near the budget: a largest axis of 18
     * gives 1, 40 gives 2, 90 gives 4, and 100 gives 6.
     */
    private static int particleStep(int largestAxis) {
        if (largestAxis <= 18) {
            return 1;
        }
        if (largestAxis <= 48) {
            return 2;
        }
        if (largestAxis <= 96) {
            return 4;
        }
        return 6;
    }

    private static void renderWallHintParticles(
            class_310 client,
            int rawMinX,
            int rawMaxX,
            int rawMinY,
            int rawMaxY,
            int rawMinZ,
            int rawMaxZ,
            double minX,
            double maxX,
            double minZ,
            double maxZ,
            int edgeStep,
            ParticleBudget budget
    ) {
        // Wall spacing is always coarser than edge spacing and at least 3: edge steps 1 and 2 give
        // 3, 4 gives 5, 6 gives 7. All three values are equal.
        int wallStepX = Math.max(edgeStep + 1, 3);
        int wallStepY = Math.max(edgeStep + 1, 3);
        int wallStepZ = Math.max(edgeStep + 1, 3);

        // Starting one step in and stopping before the maximum keeps columns strictly inside each
        // face, clear of the edges. These columns lie on the two faces at minZ and maxZ.
        for (int x = rawMinX + wallStepX; x < rawMaxX; x += wallStepX) {
            double px = x + 0.5D;
            renderVerticalWallColumn(client, px, rawMinY, rawMaxY, minZ, wallStepY, budget);
            renderVerticalWallColumn(client, px, rawMinY, rawMaxY, maxZ, wallStepY, budget);
        }

        for (int z = rawMinZ + wallStepZ; z < rawMaxZ; z += wallStepZ) {
            double pz = z + 0.5D;
            renderVerticalWallColumn(client, minX, rawMinY, rawMaxY, pz, wallStepY, budget);
            renderVerticalWallColumn(client, maxX, rawMinY, rawMaxY, pz, wallStepY, budget);
        }

        int sizeY = Math.max(1, rawMaxY - rawMinY + 1);
        // Bands sit at quarter heights: with minY 64 and height 8 they fall at 66, 68 and 70,
        // without the 0.5 offset used elsewhere. For height 2, all three fractions clamp to 1, so
        // the same band at minY+1 is drawn three times.
        double band1 = rawMinY + Math.max(1.0D, sizeY * 0.25D);
        double band2 = rawMinY + Math.max(1.0D, sizeY * 0.50D);
        double band3 = rawMinY + Math.max(1.0D, sizeY * 0.75D);

        renderHorizontalWallBand(
                client,
                rawMinX,
                rawMaxX,
                rawMinZ,
                rawMaxZ,
                minX,
                maxX,
                minZ,
                maxZ,
                wallStepX,
                band1,
                budget
        );
        renderHorizontalWallBand(
                client,
                rawMinX,
                rawMaxX,
                rawMinZ,
                rawMaxZ,
                minX,
                maxX,
                minZ,
                maxZ,
                wallStepX,
                band2,
                budget
        );
        renderHorizontalWallBand(
                client,
                rawMinX,
                rawMaxX,
                rawMinZ,
                rawMaxZ,
                minX,
                maxX,
                minZ,
                maxZ,
                wallStepX,
                band3,
                budget
        );

        renderWallCenterMarks(
                client,
                rawMinX,
                rawMaxX,
                rawMinY,
                rawMaxY,
                rawMinZ,
                rawMaxZ,
                minX,
                maxX,
                minZ,
                maxZ,
                wallStepX,
                wallStepY,
                budget
        );
    }

    private static void renderHorizontalWallBand(
            class_310 client,
            int rawMinX,
            int rawMaxX,
            int rawMinZ,
            int rawMaxZ,
            double minX,
            double maxX,
            double minZ,
            double maxZ,
            int wallStepX,
            double y,
            ParticleBudget budget
    ) {
        for (int x = rawMinX + wallStepX; x < rawMaxX; x += wallStepX) {
            double px = x + 0.5D;
            faintWallParticle(client, px, y, minZ, budget);
            faintWallParticle(client, px, y, maxZ, budget);
        }

        // Uses wallStepX for Z as well, which matches because all three wall steps are equal.
        for (int z = rawMinZ + wallStepX; z < rawMaxZ; z += wallStepX) {
            double pz = z + 0.5D;
            faintWallParticle(client, minX, y, pz, budget);
            faintWallParticle(client, maxX, y, pz, budget);
        }
    }

    private static void renderVerticalWallColumn(
            class_310 client,
            double x,
            int rawMinY,
            int rawMaxY,
            double z,
            int wallStepY,
            ParticleBudget budget
    ) {
        // Only interior heights are marked, so a box two blocks tall or less gets no column
        // points.
        for (int y = rawMinY + wallStepY; y < rawMaxY; y += wallStepY) {
            faintWallParticle(client, x, y + 0.5D, z, budget);
        }
    }

    private static void renderWallCenterMarks(
            class_310 client,
            int rawMinX,
            int rawMaxX,
            int rawMinY,
            int rawMaxY,
            int rawMinZ,
            int rawMaxZ,
            double minX,
            double maxX,
            double minZ,
            double maxZ,
            int wallStepX,
            int wallStepY,
            ParticleBudget budget
    ) {
        // Example: minY 64 and height 8 give midY 68. For height 1 the clamp gives minY+1, one
        // block above the box.
        int midY = rawMinY + Math.max(1, (rawMaxY - rawMinY + 1) / 2);

        // Spacing is twice the wall step but at least 5: wall step 3 gives 6, wall step 5 gives
        // 10.
        for (int x = rawMinX + Math.max(wallStepX * 2, 5); x < rawMaxX; x += Math.max(wallStepX * 2, 5)) {
            double px = x + 0.5D;
            faintWallParticle(client, px, midY + 0.5D, minZ, budget);
            faintWallParticle(client, px, midY + 0.5D, maxZ, budget);
        }

        for (int z = rawMinZ + Math.max(wallStepX * 2, 5); z < rawMaxZ; z += Math.max(wallStepX * 2, 5)) {
            double pz = z + 0.5D;
            faintWallParticle(client, minX, midY + 0.5D, pz, budget);
            faintWallParticle(client, maxX, midY + 0.5D, pz, budget);
        }

        // The geometric centre of the block span (0..9 gives 5.0), not a block centre with a 0.5
        // offset.
        double centerX = (rawMinX + rawMaxX + 1.0D) * 0.5D;
        double centerZ = (rawMinZ + rawMaxZ + 1.0D) * 0.5D;
        for (int y = rawMinY + Math.max(wallStepY * 2, 5); y < rawMaxY; y += Math.max(wallStepY * 2, 5)) {
            double py = y + 0.5D;
            faintWallParticle(client, centerX, py, minZ, budget);
            faintWallParticle(client, centerX, py, maxZ, budget);
            faintWallParticle(client, minX, py, centerZ, budget);
            faintWallParticle(client, maxX, py, centerZ, budget);
        }
    }

    /**
     * Every faint wall point is a dark particle with a slight upward velocity of 0.001.
     */
    private static void faintWallParticle(
            class_310 client,
            double x,
            double y,
            double z,
            ParticleBudget budget
    ) {
        particle(client, DARK_RED_DUST, x, y, z, budget, 0.0D, 0.001D, 0.0D);
    }

    /**
     * Edge points cost two particles: the main one plus a companion shifted 0.08 sideways. Corner
     * points cost three: a bright main one plus two red ones shifted 0.16 diagonally in x and z,
     * in opposite directions.
     */
    private static void thickParticlePoint(
            class_310 client,
            double x,
            double y,
            double z,
            ParticleBudget budget,
            Axis axis,
            boolean corner
    ) {
        double offset = corner ? 0.16D : 0.08D;

        class_2390 main = corner ? BRIGHT_RED_DUST : RED_DUST;

        particle(client, main, x, y, z, budget, 0.0D, 0.001D, 0.0D);

        if (corner) {
            particle(client, RED_DUST, x + offset, y, z + offset, budget, 0.0D, 0.001D, 0.0D);
            particle(client, RED_DUST, x - offset, y, z - offset, budget, 0.0D, 0.001D, 0.0D);
            return;
        }

        // For X edges the companion shifts along z; for Z and Y edges it shifts along x.
        if (axis == Axis.X) {
            particle(client, RED_DUST, x, y, z + offset, budget, 0.0D, 0.001D, 0.0D);
        } else if (axis == Axis.Z) {
            particle(client, RED_DUST, x + offset, y, z, budget, 0.0D, 0.001D, 0.0D);
        } else {
            particle(client, RED_DUST, x + offset, y, z, budget, 0.0D, 0.001D, 0.0D);
        }
    }

    /**
     * Up to four particles per corner: the three from the corner form of thickParticlePoint plus a
     * bright one 0.16 higher with twice the upward velocity.
     */
    private static void brightCorner(
            class_310 client,
            double x,
            double y,
            double z,
            ParticleBudget budget
    ) {
        thickParticlePoint(client, x, y, z, budget, Axis.Y, true);
        particle(client, BRIGHT_RED_DUST, x, y + 0.16D, z, budget, 0.0D, 0.002D, 0.0D);
    }

    private static void particle(
            class_310 client,
            class_2390 effect,
            double x,
            double y,
            double z,
            ParticleBudget budget,
            double velocityX,
            double velocityY,
            double velocityZ
    ) {
        // budget.take() is evaluated last, so a null client, particle field or effect does not use
        // up budget. Once the budget is empty, every remaining call for that seal returns here.
        if (client == null || client.field_1713 == null || effect == null || budget == null || !budget.take()) {
            return;
        }

        client.field_1713.method_3056(effect, x, y, z, velocityX, velocityY, velocityZ);
        // Counts only particles actually handed to client.field_1713.
        renderedMarkers++;
    }

    /**
     * Horizontal distance is measured from the box centre. Vertical distance counts only beyond a
     * slack of half the height, but at least 8. Example: y 60..69 has centre 65 and half-height 5,
     * so the slack is 8, and a camera at y 80 gives dy = 15 - 8 = 7. Squared distances are
     * compared, so no square root is taken.
     */
    private static boolean nearSeal(class_243 cameraPos, SpaosiHomeSealState.Seal seal) {
        double centerX = (seal.minX() + seal.maxX() + 1.0D) * 0.5D;
        double centerY = (seal.minY() + seal.maxY() + 1.0D) * 0.5D;
        double centerZ = (seal.minZ() + seal.maxZ() + 1.0D) * 0.5D;

        double dx = cameraPos.field_1352 - centerX;
        double dy = Math.max(0.0D, Math.abs(cameraPos.field_1351 - centerY)
                - Math.max(8.0D, (seal.maxY() - seal.minY() + 1.0D) * 0.5D));
        double dz = cameraPos.field_1350 - centerZ;

        // Half-extents are floored at 4, so even a one-block seal allows VISIBLE_DISTANCE plus 4.
        double radiusX = Math.max(4.0D, (seal.maxX() - seal.minX() + 1.0D) * 0.5D);
        double radiusZ = Math.max(4.0D, (seal.maxZ() - seal.minZ() + 1.0D) * 0.5D);
        double allowed = VISIBLE_DISTANCE + Math.max(radiusX, radiusZ);
        return dx * dx + dy * dy + dz * dz <= allowed * allowed;
    }

    /**
     * Reads the counters without resetting them, so repeated calls between renders return the same
     * line.
     */
    public static String debugLine() {
        return "homeSealRenderer=clear-red-client-dust-particle-walls"
                + " calls=" + renderCalls
                + " rendered=" + renderedParts
                + " particles=" + renderedMarkers
                + " last=" + lastSkip;
    }

    @Environment(EnvType.CLIENT)
    private enum Axis {
        X,
        Y,
        Z
    }

    @Environment(EnvType.CLIENT)
    private static final class ParticleBudget {
        private int left;

        private ParticleBudget(int left) {
            this.left = Math.max(0, left);
        }

        private boolean take() {
            if (left <= 0) {
                return false;
            }
            left--;
            return true;
        }
    }
}
