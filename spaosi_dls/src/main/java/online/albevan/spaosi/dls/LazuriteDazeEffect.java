/*
 * Runs a second screen effect with the same countdown, ownership and fade pattern as the ender
 * dust one. It has a shorter sync cap and a lower intensity range. A single pulse at each start
 * replaces the repeating flashes, and one sound plays early in the run. Its HUD reads ageTicks,
 * seed and the pulse values. The camera and FOV helpers return offsets scaled by the fading
 * strength.
 */
package online.albevan.spaosi.dls;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public final class LazuriteDazeEffect {

    private static final Random RANDOM = new Random();

    private static int totalTicks;
    private static int ticksLeft;
    private static int ageTicks;
    private static float intensity;
    private static long seed;
    private static boolean serverControlled;

    private static int pulseTicks;

    private LazuriteDazeEffect() {
    }

    public static void start(int durationTicks, float requestedIntensity) {
        startInternal(durationTicks, requestedIntensity, false);
    }

    public static void syncFromServer(int durationTicks, float requestedIntensity) {
        // The sync path caps the length at 700 ticks; 1000 becomes 700.
        int safeDuration = Math.max(20, Math.min(durationTicks, 700));

        if (isActive() && serverControlled) {
            serverControlled = true;
            // Extension only lengthens the run and keeps ageTicks. So a sync of 300 with 120 left
            // and a total of 400 gives progress 0.25.
            ticksLeft = Math.max(ticksLeft, safeDuration);
            totalTicks = Math.max(totalTicks, safeDuration);
            intensity = clamp(requestedIntensity, 0.45F, 1.15F);
            return;
        }

        startInternal(safeDuration, requestedIntensity, true);
    }

    private static void startInternal(int durationTicks, float requestedIntensity, boolean requestedServerControlled) {
        totalTicks = Math.max(20, durationTicks);
        ticksLeft = totalTicks;
        ageTicks = 0;
        intensity = clamp(requestedIntensity, 0.45F, 1.15F);
        seed = RANDOM.nextLong();
        serverControlled = requestedServerControlled;
        // The start pulse lasts 18 ticks and fades linearly through pulseStrength.
        pulseTicks = 18;
    }

    public static void stop() {
        totalTicks = 0;
        ticksLeft = 0;
        ageTicks = 0;
        intensity = 0.0F;
        seed = 0L;
        serverControlled = false;
        pulseTicks = 0;
    }

    public static void stopIfServerControlled() {
        if (serverControlled) {
            stop();
        }
    }

    public static void tick(class_310 client) {
        if (!isActive()) {
            return;
        }

        ageTicks++;
        ticksLeft--;
        // Stopping here skips the pulse decrement and the sound on the final tick.
        if (ticksLeft <= 0) {
            stop();
            return;
        }

        if (pulseTicks > 0) {
            pulseTicks--;
        }

        // The sound plays once, when ageTicks reaches 2. An extension doesn't reset age, so it
        // won't replay it; a restart through startInternal will.
        if (ageTicks == 2 && client.field_1724 != null) {
            client.field_1724.method_5783(class_3417.field_26980, 0.08F, 0.92F);
        }
    }

    public static boolean isActive() {
        return ticksLeft > 0 && totalTicks > 0;
    }

    public static float renderStrength() {
        if (!isActive()) {
            return 0.0F;
        }

        float progress = 1.0F - (float) ticksLeft / (float) totalTicks;

        float fadeIn = smoothstep(0.0F, 0.07F, progress);
        // The fade-out covers the last 18%. With total 200 and 18 left, progress is 0.91, which
        // gives 0.5.
        float fadeOut = 1.0F - smoothstep(0.82F, 1.00F, progress);
        return clamp(fadeIn * fadeOut * intensity, 0.0F, 1.15F);
    }

    public static float fovPulse(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks + tickDelta;
        // The two waves sum to at most 0.028, times a strength of at most 1.15.
        return ((float) Math.sin(t * 0.095F) * 0.018F + (float) Math.sin(t * 0.26F) * 0.010F)
            * renderStrength();
    }

    public static float cameraYawSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        // Slow, drunk, indecisive camera motion.
        float t = ageTicks + tickDelta;
        // Yaw peaks at 2.85 before scaling.
        return ((float) Math.sin(t * 0.110F) * 2.20F + (float) Math.sin(t * 0.33F) * 0.65F)
            * Math.min(1.0F, renderStrength());
    }

    public static float cameraPitchSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks + tickDelta;
        // Pitch peaks at 1.65 before scaling.
        return ((float) Math.cos(t * 0.100F) * 1.25F + (float) Math.sin(t * 0.28F) * 0.40F)
            * Math.min(1.0F, renderStrength());
    }

    public static int ageTicks() {
        return ageTicks;
    }

    public static long seed() {
        return seed;
    }

    public static float pursuerX() {
        // Always returns 0.5, whatever the state.
        return 0.5F;
    }

    public static float pursuerY() {
        return 0.5F;
    }

    /**
     * Returns true during the short pulse at the start of the effect.
     */
    public static boolean pulse() {
        return pulseTicks > 0;
    }

    public static float pulseStrength() {
        // 18 ticks gives 1.0 and 9 gives 0.5.
        return pulseTicks <= 0 ? 0.0F : pulseTicks / 18.0F;
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
