/*
 * Runs one timed screen effect on the client, held entirely in static state, so a new start
 * replaces whatever effect was running. start and syncFromServer set the duration, a power of 1 to
 * 3, an intensity and several countdowns, and each tick call moves them on and now and then fires
 * a new retch burst with sounds. The public getters only read ageTicks and the counters and turn
 * them into smoothed strengths, camera offsets and field-of-view pulses for the renderer. tick has
 * to be called regularly, or every getter stays frozen.
 */
package online.albevan.spaosi.dls;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public final class SnusRushEffect {
    /**
     * Shared source for the run seed, the retch timing and the sound pitches.
     */
    private static final Random RANDOM = new Random();

    /**
     * Length of the run, clamped to 40..180 ticks; the effect counts as active only while both
     * this and ticksLeft are above zero.
     */
    private static int totalTicks = 0;
    private static int ticksLeft = 0;
    private static int ageTicks = 0;
    private static int power = 0;
    private static float intensity = 0.0F;
    private static long seed = 0L;
    /**
     * Set only by syncFromServer, so stopIfServerControlled ends server runs and leaves locally
     * started ones alone.
     */
    private static boolean serverControlled = false;

    /**
     * retchTicks counts down the current burst out of retchTotalTicks; nextRetchTicks counts down
     * to the next burst.
     */
    private static int retchTicks = 0;
    private static int retchTotalTicks = 0;
    private static int nextRetchTicks = 0;

    /**
     * Decaying counters that the strength getters divide by fixed amounts (22, 38, 18, 14).
     */
    private static int flashTicks = 0;
    private static int paperTicks = 0;
    private static int snapTicks = 0;
    private static int heartbeatTicks = 0;

    private SnusRushEffect() {
    }

    public static void start(int durationTicks, int requestedPower) {
        startInternal(durationTicks, requestedPower, true, false);
    }

    /**
     * While a server-controlled run is active, repeat syncs only lengthen it and keep its power,
     * intensity and seed. Example: ticksLeft 30, sync of 100 gives ticksLeft 100. Any other case,
     * including a running local effect, restarts from scratch.
     */
    public static void syncFromServer(int durationTicks, int requestedPower, boolean hardRetch) {
        if (isActive() && serverControlled) {
            ticksLeft = Math.max(ticksLeft, Math.max(40, Math.min(durationTicks, 180)));
            // Raising totalTicks with ticksLeft keeps progress within 0..1, but it also moves
            // progress back: total 100 and left 100 gives progress 0, so the fade-in plays again.
            totalTicks = Math.max(totalTicks, ticksLeft);
            return;
        }
        startInternal(durationTicks, requestedPower, hardRetch, true);
    }

    private static void startInternal(int durationTicks, int requestedPower, boolean hardRetch, boolean requestedServerControlled) {
        // Power is forced to 1..3. Intensity example: power 2 with hardRetch gives 1.35 + 1.24 +
        // 0.42 = 3.01, and power 3 with hardRetch gives 3.63, which is clamped to 3.50.
        int safePower = Math.max(1, Math.min(3, requestedPower));

        // A duration of 10 becomes 40 and 500 becomes 180; ticksLeft starts equal to it, so
        // progress starts at 0.
        totalTicks = Math.max(40, Math.min(durationTicks, 180));
        ticksLeft = totalTicks;
        ageTicks = 0;

        power = safePower;
        intensity = clamp(1.35f + safePower * 0.62f + (hardRetch ? 0.42f : 0.0f), 1.30f, 3.50f);
        seed = RANDOM.nextLong();
        serverControlled = requestedServerControlled;

        // The opening burst lasts 30 + 12p ticks when hard (66 at power 3) or 20 + 8p ticks
        // otherwise (28 at power 1).
        retchTotalTicks = hardRetch ? (30 + safePower * 12) : (20 + safePower * 8);
        retchTicks = retchTotalTicks;
        // The first re-trigger comes after 18 - 3p plus 0..11 ticks, and never fewer than 8; at
        // power 3 that is 9..20.
        nextRetchTicks = Math.max(8, 18 - safePower * 3 + RANDOM.nextInt(12));

        flashTicks = 20 + safePower * 8;
        paperTicks = 42 + safePower * 12;
        snapTicks = 16 + safePower * 6;
        heartbeatTicks = 14;

        // startInternal has no client parameter, so it fetches one here; playRetchSound returns
        // early if that client or its field_1724 is null.
        playRetchSound(class_310.method_1551(), true);
    }

    /**
     * Zeroing ticksLeft and totalTicks makes isActive false, and every getter then returns 0.
     */
    public static void stop() {
        totalTicks = 0;
        ticksLeft = 0;
        ageTicks = 0;
        power = 0;
        intensity = 0.0F;
        seed = 0L;
        serverControlled = false;

        retchTicks = 0;
        retchTotalTicks = 0;
        nextRetchTicks = 0;

        flashTicks = 0;
        paperTicks = 0;
        snapTicks = 0;
        heartbeatTicks = 0;
    }

    public static void stopIfServerControlled() {
        if (serverControlled) {
            stop();
        }
    }

    /**
     * ticksLeft is checked right after it drops, so the last tick ends the run before any new
     * burst can fire. The decaying counters stop at zero, while nextRetchTicks is decremented each
     * tick and reloaded once it reaches zero or less.
     */
    public static void tick(class_310 client) {
        if (!isActive()) {
            return;
        }

        ageTicks++;
        ticksLeft--;
        if (ticksLeft <= 0) {
            stop();
            return;
        }

        if (retchTicks > 0) {
            retchTicks--;
        }

        if (flashTicks > 0) {
            flashTicks--;
        }

        if (paperTicks > 0) {
            paperTicks--;
        }

        if (snapTicks > 0) {
            snapTicks--;
        }

        if (heartbeatTicks > 0) {
            heartbeatTicks--;
        }

        nextRetchTicks--;
        if (nextRetchTicks <= 0) {
            // The guard keeps the formulas positive even if power were 0.
            int safePower = Math.max(1, power);
            // A new burst lasts 18 + 10p plus 0..13 ticks, so 48..61 at power 3.
            retchTotalTicks = 18 + safePower * 10 + RANDOM.nextInt(14);
            retchTicks = retchTotalTicks;

            // Math.max lets a new burst lengthen counters that are already running but never cut
            // them short.
            flashTicks = Math.max(flashTicks, 12 + safePower * 6);
            paperTicks = Math.max(paperTicks, 18 + safePower * 7);
            snapTicks = Math.max(snapTicks, 10 + safePower * 4);
            heartbeatTicks = Math.max(heartbeatTicks, 10 + RANDOM.nextInt(8));
            // The next gap is 18 - 4p plus 0..19 ticks, at least 7; at power 3 that is 7..25.
            nextRetchTicks = Math.max(7, 18 - safePower * 4 + RANDOM.nextInt(20));

            playRetchSound(client, false);
        }
    }

    /**
     * Volumes grow with power and pitches are randomized; the first call adds a fourth sound.
     * Exceptions are swallowed, so a failing sound call cannot abort start or tick.
     */
    private static void playRetchSound(class_310 client, boolean first) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        try {
            float base = first ? 0.30F : 0.20F;
            client.field_1724.method_5783(class_3417.field_19149, base + power * 0.06F, 0.44F + RANDOM.nextFloat() * 0.13F);
            client.field_1724.method_5783(class_3417.field_14798, 0.17F + power * 0.035F, 0.40F + RANDOM.nextFloat() * 0.12F);
            client.field_1724.method_5783(class_3417.field_15047.comp_349(), 0.11F + power * 0.025F, 0.36F + RANDOM.nextFloat() * 0.12F);
            if (first) {
                client.field_1724.method_5783(class_3417.field_17481, 0.26F, 0.58F);
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isActive() {
        return ticksLeft > 0 && totalTicks > 0;
    }

    /**
     * progress runs from 0 toward 1 over the run. The result fades in over the first 10%, fades
     * out after 82% and is scaled by intensity. Example: total 100 and left 50 gives progress 0.5,
     * both fade factors 1, and the result equals intensity.
     */
    public static float renderStrength() {
        if (!isActive()) {
            return 0.0F;
        }

        float progress = 1.0F - ((float) ticksLeft / (float) totalTicks);
        float fadeIn = smoothstep(0.0F, 0.10F, progress);
        float fadeOut = 1.0F - smoothstep(0.82F, 1.0F, progress);

        return clamp(fadeIn * fadeOut * intensity, 0.0F, 3.5F);
    }

    public static float fovPulse(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        // Adding tickDelta makes the sine terms move smoothly between whole ticks.
        float t = ageTicks + tickDelta;
        float slowBreath = (float) Math.sin(t * 0.070F + 0.8F) * (0.060F + power * 0.018F);
        float heartbeat = heartbeatStrength() * (((float) Math.sin(t * 1.70F) * (0.145F + power * 0.035F)) + 0.095F);
        // This uses whole ageTicks, so the snap term jumps sign every two ticks instead of
        // following a curve.
        float snap = snapStrength() * (ageTicks % 4 < 2 ? -0.180F - power * 0.020F : 0.220F + power * 0.025F);
        float retch = retchStrength() * ((float) Math.sin(t * 1.12F) * (0.120F + power * 0.032F) + 0.060F);

        // renderStrength is capped at 1.5 here, and the sum is then clamped to -0.36..0.52.
        return clamp((slowBreath + heartbeat + snap + retch) * Math.min(1.50F, renderStrength()), -0.36F, 0.52F);
    }

    public static float cameraYawSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks + tickDelta;
        float drift = (float) Math.sin(t * 0.092F) * (2.90F + power * 0.78F);
        float retch = retchStrength() * (float) Math.sin(t * 0.98F) * (8.80F + power * 2.20F);
        // (ageTicks / 2) % 2 flips the sign in steps of two: ages 0 and 1 push one way, ages 2 and
        // 3 the other.
        float snap = snapStrength() * ((ageTicks / 2) % 2 == 0 ? 1.0F : -1.0F) * (4.20F + power * 0.95F);
        float paper = paperStrength() * (float) Math.sin(t * 0.43F + 0.3F) * (2.40F + power * 0.52F);

        // Capping renderStrength at 1 means intensity above one does not widen the sway; only the
        // fades scale it.
        return (drift + retch + snap + paper) * Math.min(1.0F, renderStrength());
    }

    public static float cameraPitchSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks + tickDelta;
        float drift = (float) Math.cos(t * 0.084F) * (2.20F + power * 0.62F);
        float retch = retchStrength() * (float) Math.cos(t * 1.06F) * (6.80F + power * 1.65F);
        float snap = snapStrength() * (float) Math.sin(t * 1.68F) * (3.40F + power * 0.78F);
        float heartbeat = heartbeatStrength() * (float) Math.sin(t * 2.10F) * (2.00F + power * 0.52F);

        return (drift + retch + snap + heartbeat) * Math.min(1.0F, renderStrength());
    }

    /**
     * This does not check isActive, so it depends only on the burst counters. Example: total 40
     * and 30 left gives progress 0.25, past the 0.20 fade-in, so the result is 1. The peak holds
     * until 58% of the burst.
     */
    public static float retchStrength() {
        if (retchTicks <= 0 || retchTotalTicks <= 0) {
            return 0.0F;
        }

        float progress = 1.0F - ((float) retchTicks / (float) retchTotalTicks);
        float fadeIn = smoothstep(0.0F, 0.20F, progress);
        float fadeOut = 1.0F - smoothstep(0.58F, 1.0F, progress);
        return clamp(fadeIn * fadeOut, 0.0F, 1.0F);
    }

    public static float stretchStrength() {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks;
        // The seed shifts the phase so each run differs, and wave stays between 0.5 and 1.0.
        float wave = 0.50F + 0.50F * (float) ((Math.sin(t * 0.095 + (seed * 0.000000001D)) * 0.5D) + 0.5D);
        return clamp((0.42F + power * 0.20F) * renderStrength() * wave + retchStrength() * 0.72F + heartbeatStrength() * 0.35F, 0.0F, 2.25F);
    }

    public static float funnyStrength() {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks;
        // The jitter period is max(8, 24 - 4p), which is 16 at power 2, and the first 4 + p ticks
        // (6 here) of each period add 0.42.
        float jitter = ((ageTicks % Math.max(8, 24 - power * 4)) < 4 + power) ? 0.42F : 0.0F;
        float wobble = 0.48F + 0.52F * (float) ((Math.sin(t * 0.081 + (seed * 0.000000002D)) * 0.5D) + 0.5D);
        return clamp((0.34F + power * 0.14F) * renderStrength() * wobble + retchStrength() * 0.70F + jitter, 0.0F, 2.0F);
    }

    public static float splitStrength() {
        if (!isActive()) {
            return 0.0F;
        }

        // The strobe period is max(7, 22 - 4p), which is 10 at power 3, and it is on for the first
        // 5 ticks of each period.
        float strobe = ((ageTicks % Math.max(7, 22 - power * 4)) < 5) ? (0.28F + power * 0.075F) : 0.0F;
        return clamp((paperStrength() * 0.75F + strobe + retchStrength() * 0.55F) * Math.min(1.20F, renderStrength()), 0.0F, 1.75F);
    }

    public static float paperStrength() {
        // This falls off linearly and stays at full strength while 38 or more ticks remain; the
        // opening paperTicks of 54..78 holds at 1 until it drops under 38.
        return paperTicks <= 0 ? 0.0F : clamp(paperTicks / 38.0F, 0.0F, 1.0F);
    }

    public static float snapStrength() {
        return snapTicks <= 0 ? 0.0F : clamp(snapTicks / 18.0F, 0.0F, 1.0F);
    }

    public static float heartbeatStrength() {
        return heartbeatTicks <= 0 ? 0.0F : clamp(heartbeatTicks / 14.0F, 0.0F, 1.0F);
    }

    /**
     * True during a retch above 0.12, while heartbeatTicks is 4 or more (4/14 is above 0.25), or
     * in the first 7 + p ticks of a max(10, 32 - 6p) cycle; at power 1 that is 8 ticks out of 26.
     */
    public static boolean wordBurst() {
        return isActive()
                && (retchStrength() > 0.12F
                || heartbeatStrength() > 0.25F
                || (ageTicks % Math.max(10, 32 - power * 6)) < 7 + power);
    }

    public static float flashStrength() {
        return flashTicks <= 0 ? 0.0F : Math.min(1.0F, flashTicks / 22.0F);
    }

    public static int ageTicks() {
        return ageTicks;
    }

    public static long seed() {
        return seed;
    }

    public static int power() {
        // This never returns less than 1, so counts built from it stay positive even after stop.
        return Math.max(1, power);
    }

    /**
     * The usual Hermite ease from 0 to 1 between the two edges; the edges must differ, or the
     * division breaks.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
