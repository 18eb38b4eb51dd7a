/*
 * Runs one screen effect as shared static state. start or syncFromServer arms a countdown. tick
 * advances it once per client tick and now and then schedules a flash with two sounds. The render
 * helpers turn the elapsed fraction into strength, FOV and camera offsets. Since every field is
 * static, only one run exists at a time, and a new start replaces it. serverControlled records
 * which path started the run, so stopIfServerControlled leaves a locally started run alone.
 */
package online.albevan.spaosi.dls;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3417;

@Environment(EnvType.CLIENT)
public final class EnderDustEffect {

    /**
     * Shared generator for the per-run seed, flash timing and sound pitch.
     */
    private static final Random RANDOM = new Random();

    /**
     * totalTicks is the denominator for progress. Both it and ticksLeft must be positive for
     * isActive to hold.
     */
    private static int totalTicks;
    private static int ticksLeft;
    private static int ageTicks;
    private static float intensity;
    /**
     * Fixed for a whole run, so noise-driven positions in the HUD stay put and only age moves
     * them.
     */
    private static long seed;
    private static boolean serverControlled;

    /**
     * flashTicks is what remains of the current flash. nextFlashTicks counts down to the next one.
     */
    private static int flashTicks;
    private static int nextFlashTicks;

    private EnderDustEffect() {
    }

    public static void start(int durationTicks, float requestedIntensity) {
        // A local start only gets the 20-tick floor in startInternal; the 4800 cap is applied only
        // on the sync path.
        startInternal(durationTicks, requestedIntensity, false);
    }

    public static void syncFromServer(int durationTicks, float requestedIntensity) {
        // For example, 6000 becomes 4800 and 5 becomes 20.
        int safeDuration = Math.max(20, Math.min(durationTicks, 4800));

        // Extend an effect the server already controls instead of restarting it.
        if (isActive() && serverControlled) {
            serverControlled = true;
            // Extending never shortens the run. With ticksLeft 100, totalTicks 400 and a sync of
            // 300, the result is 300 and 400, so progress drops from 0.75 back to 0.25. Intensity
            // is replaced outright.
            ticksLeft = Math.max(ticksLeft, safeDuration);
            totalTicks = Math.max(totalTicks, safeDuration);
            intensity = clamp(requestedIntensity, 0.65F, 2.15F);
            return;
        }

        // This also covers a running local effect: the server restarts it and takes ownership.
        startInternal(safeDuration, requestedIntensity, true);
    }

    private static void startInternal(int durationTicks, float requestedIntensity, boolean requestedServerControlled) {
        totalTicks = Math.max(20, durationTicks);
        ticksLeft = totalTicks;
        ageTicks = 0;
        intensity = clamp(requestedIntensity, 0.65F, 2.15F);
        seed = RANDOM.nextLong();
        serverControlled = requestedServerControlled;
        // Each run opens with an 18-tick flash (strength 0.75). The first random flash follows 16
        // to 43 ticks later.
        flashTicks = 18;
        nextFlashTicks = 16 + RANDOM.nextInt(28);
    }

    public static void stop() {
        // Zeroing the two counters makes isActive false, so every reader returns its neutral
        // value.
        totalTicks = 0;
        ticksLeft = 0;
        ageTicks = 0;
        intensity = 0.0F;
        seed = 0L;
        serverControlled = false;
        flashTicks = 0;
        nextFlashTicks = 0;
    }

    /**
     * Stops the effect only if it was started by the server; locally started effects keep running.
     */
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
        // The final tick stops before the flash logic runs, so no flash or sound happens on it.
        if (ticksLeft <= 0) {
            stop();
            return;
        }

        if (flashTicks > 0) {
            flashTicks--;
        }

        nextFlashTicks--;
        if (nextFlashTicks <= 0) {
            // A new flash lasts 10 to 23 ticks, and the next comes 22 to 63 ticks later. It is set
            // after the decrement above, so it keeps its full length until the next tick.
            flashTicks = 10 + RANDOM.nextInt(14);
            nextFlashTicks = 22 + RANDOM.nextInt(42);

            // The sounds need this field to be non-null. The visual flash is scheduled either way.
            if (client.field_1724 != null) {
                client.field_1724.method_5783(class_3417.field_14879, 0.055F, 0.72F + RANDOM.nextFloat() * 0.35F);
                client.field_1724.method_5783(class_3417.field_14802, 0.025F, 1.25F + RANDOM.nextFloat() * 0.45F);
            }
        }
    }

    public static boolean isActive() {
        return ticksLeft > 0 && totalTicks > 0;
    }

    public static float renderStrength() {
        if (!isActive()) {
            return 0.0F;
        }

        // Progress is 0 at start and rises toward 1 as ticksLeft runs out.
        float progress = 1.0F - (float) ticksLeft / (float) totalTicks;

        // A quick intro and a slightly slower fade-out.
        float fadeIn = smoothstep(0.0F, 0.08F, progress);
        // At progress 0.04, fadeIn is 0.5; with intensity 2.0 the strength comes out as 1.0.
        float fadeOut = 1.0F - smoothstep(0.90F, 1.00F, progress);

        return clamp(fadeIn * fadeOut * intensity, 0.0F, 2.15F);
    }

    public static float fovPulse(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks + tickDelta;
        // The two waves sum to at most 0.053. Multiplied by the largest strength, 2.15, that gives
        // about 0.114.
        float pulse = (float) Math.sin(t * 0.11F) * 0.035F + (float) Math.sin(t * 0.29F) * 0.018F;
        return pulse * renderStrength();
    }

    public static float cameraYawSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks + tickDelta;
        float glide = (float) Math.sin(t * 0.070F) * 2.7F;
        // Snap only adds during a flash and shrinks with it.
        float snap = flashTicks > 0 ? (float) Math.sin(t * 0.75F) * 2.2F * flashStrength() : 0.0F;
        // Capping strength at 1 keeps sway within the glide amplitude of 2.7 plus the snap
        // amplitude.
        return (glide + snap) * Math.min(1.0F, renderStrength());
    }

    public static float cameraPitchSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }

        float t = ageTicks + tickDelta;
        float glide = (float) Math.cos(t * 0.063F) * 1.3F;
        float snap = flashTicks > 0 ? (float) Math.cos(t * 0.68F) * 1.6F * flashStrength() : 0.0F;
        return (glide + snap) * Math.min(1.0F, renderStrength());
    }

    public static int ageTicks() {
        return ageTicks;
    }

    public static long seed() {
        return seed;
    }

    public static boolean flash() {
        return flashTicks > 0;
    }

    public static float flashStrength() {
        // A start's 18 gives 0.75. The largest random flash, 23, gives about 0.96, so the value
        // stays below 1.
        return flashTicks <= 0 ? 0.0F : flashTicks / 24.0F;
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // Hermite step with input clamped to [0, 1]. It needs edge1 greater than edge0.
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
