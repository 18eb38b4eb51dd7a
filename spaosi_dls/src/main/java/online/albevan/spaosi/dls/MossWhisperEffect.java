/*
 * Drives a client-side smoke and haze effect from static state: calls to start, syncFromServer or
 * localSmoke arm a timed effect, tick advances every counter once per tick, and the remaining
 * public getters turn that state into strengths, camera sway and FOV offsets for rendering. tick
 * also watches the held items and one key binding. Holding the key while a matching item is held
 * builds charge, sending periodic "pull" signals through SpaosiBridgeClient. Letting go after at
 * least MIN_VISIBLE_PULL_TICKS spawns release smoke, starts the FOV kick and eyelid close, and
 * sends a "release" signal. All state is shared static fields with no locking, so calls are
 * expected from one thread.
 */
package online.albevan.spaosi.dls;

import java.util.Locale;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class MossWhisperEffect {
    private static final Random RANDOM = new Random();
    /**
     * Pulls shorter than this many ticks give no release smoke, FOV kick or eyelid close, and no
     * inhale eyelid darkening while held.
     */
    private static final int MIN_VISIBLE_PULL_TICKS = 14;

    private static int totalTicks;
    private static int ticksLeft;
    private static int ageTicks;
    private static float intensity;
    private static boolean badTrip;
    private static long seed;
    private static boolean serverControlled;
    /**
     * Kept within 1..3 by every path that sets it; stop resets it to 1.
     */
    private static int doseLevel = 1;
    /**
     * Ticks the pull key has been held, capped at 240; 0 means no pull in progress.
     */
    private static int chargeTicks;
    private static int releaseSmokeTicks;
    private static int releaseSmokePower;
    /**
     * Value of chargeTicks at the last "pull" signal, so signals go out every 12 ticks of holding.
     */
    private static int lastPullSignalTicks;
    private static float fovKick;
    private static int fovKickAge;
    private static int fovKickDuration;
    private static int eyeCloseTicks;
    private static int eyeCloseTotal;
    private static float eyeClosePower;

    private MossWhisperEffect() {
    }

    public static void start(int durationTicks, float requestedIntensity, boolean requestedBadTrip) {
        start(durationTicks, requestedIntensity, requestedBadTrip, 1);
    }

    public static void start(int durationTicks, float requestedIntensity, boolean requestedBadTrip, int requestedDoseLevel) {
        startInternal(durationTicks, requestedIntensity, requestedBadTrip, false, requestedDoseLevel);
    }

    public static void syncFromServer(int durationTicks, float requestedIntensity, boolean requestedBadTrip) {
        syncFromServer(durationTicks, requestedIntensity, requestedBadTrip, 1);
    }

    /**
     * Duration is clamped to 20..900 and dose to 1..3 before comparing. A state change, a
     * non-server effect or a clearly longer server duration forces a full restart with a new seed;
     * otherwise the running effect is only extended. With ticksLeft 100, a duration of 107 exceeds
     * 100 + 6 and restarts, while 106 just raises ticksLeft to 106.
     */
    public static void syncFromServer(int durationTicks, float requestedIntensity, boolean requestedBadTrip, int requestedDoseLevel) {
        int safeDuration = Math.max(20, Math.min(durationTicks, 900));
        int safeDoseLevel = Math.max(1, Math.min(requestedDoseLevel, 3));
        boolean refreshedByServer = serverControlled && safeDuration > ticksLeft + 6;
        boolean needFreshStart = !isActive()
                || !serverControlled
                || badTrip != requestedBadTrip
                || safeDoseLevel != doseLevel
                || refreshedByServer;

        if (needFreshStart) {
            startInternal(safeDuration, requestedIntensity, requestedBadTrip, true, safeDoseLevel);
            return;
        }

        serverControlled = true;
        ticksLeft = Math.max(ticksLeft, safeDuration);
        totalTicks = Math.max(totalTicks, safeDuration);
        intensity = clamp(requestedIntensity, 0.1F, 0.85F);
        doseLevel = safeDoseLevel;
    }

    /**
     * Resets the timeline and draws a new seed, so the HUD puff layout changes. The FOV kick size
     * and length scale with dose: a bad trip at dose 2 gives a 102-tick kick of 0.094, and a
     * normal dose 1 gives 50 ticks of 0.035.
     */
    private static void startInternal(int durationTicks, float requestedIntensity, boolean requestedBadTrip, boolean requestedServerControlled, int requestedDoseLevel) {
        totalTicks = Math.max(20, durationTicks);
        ticksLeft = totalTicks;
        ageTicks = 0;
        intensity = clamp(requestedIntensity, 0.1F, 0.85F);
        badTrip = requestedBadTrip;
        serverControlled = requestedServerControlled;
        doseLevel = Math.max(1, Math.min(requestedDoseLevel, 3));
        seed = RANDOM.nextLong();
        fovKickAge = 0;
        fovKickDuration = requestedBadTrip ? (54 + doseLevel * 24) : (34 + doseLevel * 16);
        fovKick = requestedBadTrip ? (0.042F + doseLevel * 0.026F) : (0.018F + doseLevel * 0.017F);
        eyeCloseTicks = 0;
        eyeCloseTotal = 0;
        eyeClosePower = 0.0F;
    }

    /**
     * Spawns release smoke right away, then starts an effect or merges into the running one
     * without restarting it. Merging only raises duration, intensity and dose and can turn a bad
     * trip on but never off. Bad trip at dose 3 asks for 76 ticks at intensity 0.68.
     */
    public static void localSmoke(int requestedDoseLevel, boolean requestedBadTrip) {
        int safeDose = Math.max(1, Math.min(requestedDoseLevel, 3));
        MossWorldSmoke.spawnLocalRelease(class_310.method_1551(), safeDose);
        int duration = requestedBadTrip ? (46 + safeDose * 10) : (30 + safeDose * 8);
        float requestedIntensity = requestedBadTrip ? (0.44F + safeDose * 0.08F) : (0.22F + safeDose * 0.05F);
        if (!isActive()) {
            startInternal(duration, requestedIntensity, requestedBadTrip, true, safeDose);
            return;
        }
        serverControlled = true;
        ticksLeft = Math.max(ticksLeft, duration);
        totalTicks = Math.max(totalTicks, duration);
        intensity = Math.max(intensity, clamp(requestedIntensity, 0.1F, 0.85F));
        badTrip = badTrip || requestedBadTrip;
        doseLevel = Math.max(doseLevel, safeDose);
    }

    public static void remoteWorldSmoke(double x, double y, double z, float yaw, float pitch, int power, boolean release, boolean remoteBadTrip) {
        MossWorldSmoke.spawnRemote(x, y, z, yaw, pitch, power, release, remoteBadTrip);
    }

    public static void stop() {
        totalTicks = 0;
        ticksLeft = 0;
        ageTicks = 0;
        intensity = 0.0F;
        badTrip = false;
        serverControlled = false;
        doseLevel = 1;
        seed = 0L;
        fovKick = 0.0F;
        fovKickAge = 0;
        fovKickDuration = 0;
        eyeCloseTicks = 0;
        eyeCloseTotal = 0;
        eyeClosePower = 0.0F;
        // Keeps release smoke alive after the effect ends, ten ticks per power level up to 80,
        // e.g. 30 ticks at power 3. It is left untouched if more already remain.
        releaseSmokeTicks = Math.max(releaseSmokeTicks, Math.min(80, releaseSmokePower * 10));
    }

    public static void stopIfServerControlled() {
        if (serverControlled) {
            stop();
        }
    }

    /**
     * Held seconds are clamped to 1..12 and power to 1..3. Holding 3 seconds at power 2 gives a
     * 36-tick kick of about 0.0184, plus a 52-tick eyelid close of power 0.324.
     */
    private static void triggerLocalFovKick(int heldSeconds, int power) {
        int safeHeld = Math.max(1, Math.min(12, heldSeconds));
        int safePower = Math.max(1, Math.min(3, power));
        fovKickAge = 0;
        fovKickDuration = 16 + safePower * 7 + Math.min(16, safeHeld * 2);
        fovKick = 0.004F + safePower * 0.0045F + Math.min(0.014F, safeHeld * 0.0018F);
        eyeCloseTotal = 24 + safePower * 8 + Math.min(42, safeHeld * 4);
        eyeCloseTicks = eyeCloseTotal;
        eyeClosePower = clamp(0.12F + safePower * 0.075F + Math.min(0.22F, safeHeld * 0.018F), 0.0F, 0.56F);
    }

    /**
     * Charge and release handling runs first, so a release this tick has already set its counters
     * before they count down. The kick and eyelid timers advance even with no active effect, so a
     * pull with nothing running still animates.
     */
    public static void tick(class_310 client) {
        tickChargeSmoke(client);
        if (releaseSmokeTicks > 0) {
            releaseSmokeTicks--;
        } else if (chargeTicks == 0 && !isActive()) {
            // Its smoke and the effect it fed are over, so a later stop leaves no trailing smoke.
            releaseSmokePower = 0;
        }
        if (fovKickAge < fovKickDuration) {
            fovKickAge++;
        }
        if (eyeCloseTicks > 0) {
            eyeCloseTicks--;
        }
        if (!isActive()) {
            return;
        }

        ageTicks++;
        ticksLeft--;
        if (ticksLeft <= 0) {
            // stop also applies the release smoke carry-over, so the final tick can leave trailing
            // smoke.
            stop();
        }
    }

    private static void tickChargeSmoke(class_310 client) {
        // With no player or options, any charge is dropped without a release, so no smoke or
        // signal follows.
        if (client == null || client.field_1724 == null || client.field_1690 == null) {
            chargeTicks = 0;
            lastPullSignalTicks = 0;
            return;
        }

        boolean holdingJoint = isJointStack(client.field_1724.method_6047())
                || isJointStack(client.field_1724.method_6079());
        boolean pulling = holdingJoint && client.field_1690.field_1904.method_1434();
        if (pulling) {
            // A new pull after the last release smoke has gone starts again from no power.
            if (chargeTicks == 0 && releaseSmokeTicks == 0) releaseSmokePower = 0;
            chargeTicks = Math.min(240, chargeTicks + 1);
            int power = chargePower();
            releaseSmokePower = Math.max(releaseSmokePower, power);
            // Inhale puffs spawn every 6, 5 or 4 ticks at power 1, 2 or 3.
            if (chargeTicks % Math.max(3, 7 - power) == 0) {
                MossWorldSmoke.spawnLocalInhale(client, power);
            }
            if (chargeTicks - lastPullSignalTicks >= 12) {
                lastPullSignalTicks = chargeTicks;
                // Held seconds round up: 21 ticks report 2 seconds.
                SpaosiBridgeClient.sendMossPull("pull", power, Math.max(1, (chargeTicks + 19) / 20));
            }
        } else {
            if (chargeTicks > 0) {
                int heldTicks = chargeTicks;
                int power = Math.max(1, chargePower());
                int heldSeconds = Math.max(1, (heldTicks + 19) / 20);
                // Example: a 50-tick pull gives power 2 and 3 seconds. If releaseSmokePower is
                // also 2, release smoke lasts 14 + 28 = 42 ticks.
                if (heldTicks >= MIN_VISIBLE_PULL_TICKS) {
                    releaseSmokePower = Math.max(releaseSmokePower, power);
                    releaseSmokeTicks = Math.max(releaseSmokeTicks, 14 + releaseSmokePower * 14);
                    MossWorldSmoke.spawnLocalRelease(client, power);
                    triggerLocalFovKick(heldSeconds, power);
                    SpaosiBridgeClient.sendMossPull("release", power, heldSeconds);
                }
            }
            chargeTicks = 0;
            lastPullSignalTicks = 0;
        }
    }

    /**
     * Matches on the lower-cased display name, so any item whose name contains one of these
     * substrings counts.
     */
    private static boolean isJointStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        String name = stack.method_7964().getString().toLowerCase(Locale.ROOT);
        return name.contains("косяч") || name.contains("joint") || name.contains("дымок");
    }

    /**
     * Power steps: 0 ticks gives 0, 1 to 33 give 1, 34 to 69 give 2, and 70 or more give 3.
     */
    private static int chargePower() {
        if (chargeTicks >= 70) {
            return 3;
        }
        if (chargeTicks >= 34) {
            return 2;
        }
        return chargeTicks > 0 ? 1 : 0;
    }

    /**
     * Both counters must be positive; stop zeroes them together.
     */
    public static boolean isActive() {
        return ticksLeft > 0 && totalTicks > 0;
    }

    public static boolean shouldRender() {
        return isActive() || chargeSmokeStrength() > 0.01F || eyeCloseStrength() > 0.01F;
    }

    /**
     * Held charge rises to 1 at 90 ticks. Release smoke scales with remaining ticks over 72 and
     * with power over 3, so 42 ticks at power 2 give about 0.39. The larger of the two is
     * returned.
     */
    public static float chargeSmokeStrength() {
        float held = chargeTicks <= 0 ? 0.0F : Math.min(1.0F, chargeTicks / 90.0F);
        float released = releaseSmokeTicks <= 0
                ? 0.0F
                : Math.min(1.0F, releaseSmokeTicks / 72.0F) * Math.max(1, releaseSmokePower) / 3.0F;
        return clamp(Math.max(held, released), 0.0F, 1.0F);
    }

    public static int chargeSmokePower() {
        return Math.max(chargePower(), releaseSmokePower);
    }

    /**
     * Fades in over the first 10% of the duration and out over the last 28%. At full fade,
     * intensity 0.85 on a normal trip gives 0.391, which is capped to 0.36.
     */
    public static float renderStrength() {
        if (!isActive()) {
            return 0.0F;
        }

        float progress = 1.0F - ((float) ticksLeft / totalTicks);
        float fadeIn = smoothstep(0.0F, 0.10F, progress);
        float fadeOut = 1.0F - smoothstep(0.72F, 1.0F, progress);
        float base = badTrip ? 0.78F : 0.46F;
        return clamp(fadeIn * fadeOut * intensity * base, 0.0F, badTrip ? 0.75F : 0.36F);
    }

    public static float smokeEdgeStrength() {
        if (!isActive()) {
            return 0.0F;
        }
        float base = renderStrength();
        if (badTrip) {
            // At dose 3 a bad trip scales the base by 1.4, before the 0.85 cap.
            return clamp(base * (1.05F + doseFactor() * 0.35F), 0.0F, 0.85F);
        }
        return clamp(base * 0.72F, 0.0F, 0.30F);
    }

    public static float inhaleEyeStrength() {
        if (chargeTicks < MIN_VISIBLE_PULL_TICKS) {
            return 0.0F;
        }
        // Rises smoothly from 0 at 14 held ticks to 0.34 at 94 ticks.
        float held = Math.min(1.0F, (chargeTicks - MIN_VISIBLE_PULL_TICKS) / 80.0F);
        float eased = held * held * (3.0F - 2.0F * held);
        return clamp(eased * 0.34F, 0.0F, 0.34F);
    }

    public static float eyeCloseStrength() {
        if (eyeCloseTicks <= 0 || eyeCloseTotal <= 0) {
            return 0.0F;
        }
        // Closes over the first 34% of the countdown and reopens after 62%. Strength is also
        // scaled by eyeClosePower and capped at 0.58.
        float progress = 1.0F - ((float) eyeCloseTicks / eyeCloseTotal);
        float fadeIn = smoothstep(0.0F, 0.34F, progress);
        float fadeOut = 1.0F - smoothstep(0.62F, 1.0F, progress);
        return clamp(fadeIn * fadeOut * eyeClosePower, 0.0F, 0.58F);
    }

    public static float releaseContrastStrength() {
        float close = eyeCloseStrength();
        if (close <= 0.01F) {
            return 0.0F;
        }
        return clamp(close * 0.55F, 0.0F, 0.42F);
    }

    /**
     * Outside an effect, only the decaying kick is returned, and 0 once it has finished. Inside
     * one, a sine wave scaled by dose and renderStrength is added. tickDelta is added to the tick
     * counters so the curve moves between whole ticks.
     */
    public static float fovPulse(float tickDelta) {
        boolean active = isActive();
        if (!active && fovKickAge >= fovKickDuration) {
            return 0.0F;
        }

        float t = fovKickAge + tickDelta;
        // A zero duration counts as finished, which avoids dividing by zero.
        float kickProgress = fovKickDuration <= 0 ? 1.0F : clamp(t / fovKickDuration, 0.0F, 1.0F);
        float kick = fovKick * (1.0F - smoothstep(0.0F, 1.0F, kickProgress));
        if (!active) {
            return clamp(kick, -0.03F, 0.055F);
        }

        float waveSpeed = badTrip ? 0.105F : 0.052F;
        float wavePower = badTrip ? (0.012F + doseFactor() * 0.010F) : (0.004F + doseFactor() * 0.003F);
        float wave = (float) Math.sin((ageTicks + tickDelta) * waveSpeed) * wavePower * renderStrength();
        return clamp(kick + wave, -0.08F, 0.16F);
    }

    public static float cameraYawSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }
        float t = ageTicks + tickDelta;
        float base = badTrip ? (0.22F + doseFactor() * 0.24F) : (0.08F + doseFactor() * 0.08F);
        // Two sines at different speeds; the sum peaks at 1.32 times base, then is scaled by
        // renderStrength.
        return ((float) Math.sin(t * 0.060F) * base
                + (float) Math.sin(t * 0.135F) * base * 0.32F) * renderStrength();
    }

    public static float cameraPitchSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }
        float t = ageTicks + tickDelta;
        float base = badTrip ? (0.16F + doseFactor() * 0.18F) : (0.05F + doseFactor() * 0.06F);
        return (float) Math.cos(t * 0.052F) * base * renderStrength();
    }

    public static int ageTicks() {
        return ageTicks;
    }

    public static long seed() {
        return seed;
    }

    public static boolean badTrip() {
        return badTrip;
    }

    public static int doseLevel() {
        return doseLevel;
    }

    /**
     * Maps dose 1, 2 and 3 to 0, 0.5 and 1.
     */
    public static float doseFactor() {
        return clamp((doseLevel - 1) / 2.0F, 0.0F, 1.0F);
    }

    public static boolean whisperFlash() {
        // Only on a dose 3 bad trip, for the first 5 ticks of every 46.
        return badTrip && doseLevel >= 3 && isActive() && (ageTicks % 46) < 5;
    }

    public static float whisperFlashStrength() {
        if (!whisperFlash()) {
            return 0.0F;
        }
        return clamp(0.18F + renderStrength() * 0.42F, 0.0F, 0.60F);
    }

    public static boolean rootLocked() {
        return false;
    }

    /**
     * edge0 and edge1 must differ, or the division gives a non-finite value.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
