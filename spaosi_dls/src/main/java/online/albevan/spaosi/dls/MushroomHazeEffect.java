/*
 * Runs a client-side hallucination effect whose whole state lives in static fields. start, both
 * syncFromServer overloads and clientPanic set a duration, stage, intensity and flags and seed
 * many countdown timers; tick then advances those timers once per call and rolls new bursts,
 * sounds and illusions whenever a delay runs out. Render code reads the state through the getters
 * and through renderStrength, fovPulse and the two camera sway methods, which sum the live timers
 * into offsets scaled by a fade-in/fade-out envelope. Visible illusions are mirrored into
 * MushroomWorldHallucinations, which is cleared on every start, on stop and when an illusion
 * expires. The three coordinate overlays keep their own timers, and tick advances the gift and
 * trip lines before it checks whether the effect is active.
 */
package online.albevan.spaosi.dls;

import java.util.Locale;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class MushroomHazeEffect {
    /**
     * One shared generator feeds every roll in the class, including the per-run seed and the
     * per-overlay seeds that render code reads back.
     */
    private static final Random RANDOM = new Random();

    /**
     * Codes stored in illusionType and passed to MushroomWorldHallucinations.spawn; the switches
     * in tick and playIllusionSound select on them.
     */
    public static final int ILLUSION_NONE = 0;
    public static final int ILLUSION_FAKE_LAG = 1;
    public static final int ILLUSION_FAKE_PLAYER = 2;
    public static final int ILLUSION_PLAYER_COPY = 3;
    public static final int ILLUSION_COW_CHARGE = 4;

    /**
     * isActive needs both totalTicks and ticksLeft above zero, and renderStrength uses their ratio
     * as progress; startInternal clamps the length to 20..8400 ticks.
     */
    private static int totalTicks;
    private static int ticksLeft;
    private static int ageTicks;
    /**
     * Held within 0.55..2.55 by startInternal; clientPanic can only raise it, and renderStrength
     * multiplies its envelope by it.
     */
    private static float intensity;
    private static long seed;
    /**
     * Set by the server paths and clientPanic; syncFromServer then only extends a running effect,
     * and stopIfServerControlled ends only such runs.
     */
    private static boolean serverControlled;
    private static boolean badTrip;
    private static boolean withdrawal;
    /**
     * Kept within 0..3; most intervals shrink and most amplitudes grow linearly with it.
     */
    private static int stage;
    /**
     * Countdown timers: each drops by one per active tick while positive, and a positive value
     * means that effect is currently shown. Most writers use Math.max, so a shorter request does
     * not cut a running burst.
     */
    private static int heartbeatTicks;
    private static int inventoryMushroomTicks;
    private static int wordBurstTicks;
    private static int animalBurstTicks;
    private static int panicTicks;
    private static int fovStrikeTicks;
    private static int silhouetteTicks;
    private static int fakeLagTicks;
    private static int glitchTicks;
    private static int flightBreakTicks;
    /**
     * Denominator for flightBreakStrength's envelope; it must equal the flightBreakTicks value the
     * break started with for the fade to span the whole break.
     */
    private static int flightBreakTotalTicks;
    private static int nextFlightBreakTicks;
    /**
     * Signs of plus or minus one that pick the direction of the yaw and pitch kick of the current
     * flight break.
     */
    private static float flightBreakSide;
    private static float flightBreakPitch;
    private static int illusionType;
    private static int illusionTicks;
    private static int illusionTotalTicks;
    /**
     * Countdown to the next illusion roll in tick; refilled from nextIllusionDelay after each
     * roll.
     */
    private static int nextIllusionTicks;
    private static float illusionSide;
    private static float illusionDepth;
    /**
     * Label render code can show beside an illusion; spawnIllusion sets it per type, and it is
     * empty for the cow charge and the fake lag.
     */
    private static String illusionName = "???";
    /**
     * Yaw and pitch captured when a cow charge starts; the camera lock offsets pull the view back
     * toward them while cameraLockTicks lasts.
     */
    private static int cameraLockTicks;
    private static int cameraLockTotalTicks;
    private static float cameraLockYaw;
    private static float cameraLockPitch;
    /**
     * Countdowns until the next whisper, word, animal and silhouette roll; tick refills each with
     * a stage-dependent random delay when it runs out.
     */
    private static int nextWordTicks;
    private static int nextAnimalTicks;
    private static int nextWhisperTicks;
    private static int nextSilhouetteTicks;
    private static float silhouetteSide;
    /**
     * Holds "x", "y" or "z" once showCoordinate accepts an axis, or the empty string when no
     * readout has been set.
     */
    private static String coordinateAxis = "";
    private static int coordinateValue;
    private static int coordinateTicks;
    private static int coordinateTotalTicks;
    private static long coordinateSeed;
    /**
     * Trip line: preformatted text from coordinateLine. When persistent is set, tick only ages it
     * and never counts it down.
     */
    private static String s1TripCoordinateLine = "";
    private static int s1TripCoordinateTicks;
    private static int s1TripCoordinateTotalTicks;
    private static int s1TripCoordinateAgeTicks;
    private static long s1TripCoordinateSeed;
    private static boolean s1TripCoordinatePersistent;
    /**
     * Gift line: like the trip line but with no persistent mode, and stop does not reset these
     * fields, so a gift outlives the effect itself.
     */
    private static String s1GiftLine = "";
    private static int s1GiftTicks;
    private static int s1GiftTotalTicks;
    private static int s1GiftAgeTicks;
    private static long s1GiftSeed;

    private MushroomHazeEffect() {
    }

    /**
     * Local start: stage 0, no bad trip or withdrawal, and not server controlled, so a later
     * syncFromServer restarts it instead of extending it.
     */
    public static void start(int durationTicks, float requestedIntensity) {
        startInternal(durationTicks, requestedIntensity, 0, false, false, false);
    }

    public static void syncFromServer(int durationTicks, float requestedIntensity) {
        // A running server-driven effect is only lengthened; the requested intensity is ignored.
        // Example: ticksLeft 300 with durationTicks 100 stays 300, while durationTicks 9000 is
        // capped to 8400.
        if (isActive() && serverControlled) {
            ticksLeft = Math.max(ticksLeft, Math.max(20, Math.min(durationTicks, 8400)));
            totalTicks = Math.max(totalTicks, ticksLeft);
            return;
        }
        startInternal(durationTicks, requestedIntensity, 0, false, false, true);
    }

    /**
     * Rebuilds the effect even when it is already running, so the seed, timers and current
     * illusion are all rolled again.
     */
    public static void syncFromServer(int durationTicks, int requestedStage, boolean requestedBadTrip, boolean requestedWithdrawal) {
        int safeStage = clampInt(requestedStage, 0, 3);
        // Example: stage 2 with a bad trip gives 0.88 + 0.48 + 0.38 = 1.74; stage 3 with both
        // flags gives 2.20, still under the 2.55 cap.
        float requestedIntensity = 0.88F + safeStage * 0.24F + (requestedBadTrip ? 0.38F : 0.0F) + (requestedWithdrawal ? 0.22F : 0.0F);
        startInternal(durationTicks, requestedIntensity, safeStage, requestedBadTrip, requestedWithdrawal, true);
    }

    /**
     * Resets every run field and rerolls the seed, then starts the world hallucinations fresh. The
     * gift overlay is left as it was.
     */
    private static void startInternal(int durationTicks, float requestedIntensity, int requestedStage, boolean requestedBadTrip, boolean requestedWithdrawal, boolean requestedServerControlled) {
        // Example: a request of 5 ticks becomes 20 and one of 10000 becomes 8400; ticksLeft starts
        // equal to the capped value.
        totalTicks = Math.max(20, Math.min(durationTicks, 8400));
        ticksLeft = totalTicks;
        ageTicks = 0;
        stage = clampInt(requestedStage, 0, 3);
        badTrip = requestedBadTrip;
        withdrawal = requestedWithdrawal;
        intensity = clamp(requestedIntensity, 0.55F, 2.55F);
        seed = RANDOM.nextLong();
        serverControlled = requestedServerControlled;

        heartbeatTicks = 10 + RANDOM.nextInt(16);
        // Chained ternaries read left to right: bad trip gives 120, else stage 2 or higher gives
        // 80, else 45.
        inventoryMushroomTicks = badTrip ? 120 : stage >= 2 ? 80 : 45;
        wordBurstTicks = badTrip || withdrawal ? 80 : 36;
        animalBurstTicks = 0;
        // Only a bad trip or a stage 3 withdrawal opens with panic; any other start begins calm.
        panicTicks = badTrip ? 100 : withdrawal && stage >= 3 ? 78 : 0;
        // Example: a stage 2 withdrawal gives 56 + 24 = 80 ticks of FOV strikes; a plain stage 2
        // trip gives 28 + 14 = 42.
        fovStrikeTicks = badTrip || withdrawal ? 56 + stage * 12 : 28 + stage * 7;
        silhouetteTicks = stage >= 2 || badTrip ? 40 + RANDOM.nextInt(44) : 0;
        // Fake lag at start needs stage 1 or higher plus withdrawal or a bad trip; stage 1 gives
        // 30 ticks and stage 3 gives 46.
        fakeLagTicks = stage >= 1 && (withdrawal || badTrip) ? 22 + stage * 8 : 0;
        glitchTicks = badTrip ? 58 : stage >= 3 && withdrawal ? 44 : 0;
        flightBreakTicks = withdrawal ? 12 + stage * 6 : 0;
        // Kept at 1 or more so the envelope has a nonzero denominator even when the opening break
        // length is 0.
        flightBreakTotalTicks = Math.max(1, flightBreakTicks);
        nextFlightBreakTicks = withdrawal ? Math.max(10, 46 - stage * 9 + RANDOM.nextInt(34)) : 0;
        flightBreakSide = RANDOM.nextBoolean() ? -1.0F : 1.0F;
        flightBreakPitch = RANDOM.nextBoolean() ? -1.0F : 1.0F;
        nextWordTicks = 18 + RANDOM.nextInt(34);
        nextAnimalTicks = 30 + RANDOM.nextInt(60);
        nextWhisperTicks = 10 + RANDOM.nextInt(34);
        nextSilhouetteTicks = stage >= 2 || badTrip ? 18 + RANDOM.nextInt(52) : 110 + RANDOM.nextInt(120);
        nextIllusionTicks = initialIllusionDelay(stage, badTrip, withdrawal);
        silhouetteSide = RANDOM.nextBoolean() ? -1.0F : 1.0F;
        illusionSide = RANDOM.nextBoolean() ? -1.0F : 1.0F;
        // Opening depth in 0.45..0.85; spawnIllusion rolls it again in 0.28..0.82 for every
        // illusion.
        illusionDepth = 0.45F + RANDOM.nextFloat() * 0.4F;
        illusionType = ILLUSION_NONE;
        illusionTicks = 0;
        illusionTotalTicks = 0;
        illusionName = "???";
        cameraLockTicks = 0;
        cameraLockTotalTicks = 0;
        cameraLockYaw = 0.0F;
        cameraLockPitch = 0.0F;
        coordinateAxis = "";
        coordinateValue = 0;
        coordinateTicks = 0;
        coordinateTotalTicks = 0;
        coordinateSeed = 0L;
        s1TripCoordinateLine = "";
        s1TripCoordinateTicks = 0;
        s1TripCoordinateTotalTicks = 0;
        s1TripCoordinateAgeTicks = 0;
        s1TripCoordinateSeed = 0L;
        s1TripCoordinatePersistent = false;
        // Cleared before the ground mushrooms and the opening illusion are spawned, so nothing
        // from a previous run remains in the world layer.
        MushroomWorldHallucinations.clear();

        if (!withdrawal) {
            MushroomWorldHallucinations.spawnGroundMushrooms(badTrip ? 36 : 22, badTrip);
        }

        // Withdrawal or a bad trip opens with an illusion at once, chosen by stage; a stage 0
        // withdrawal without a bad trip opens with none.
        if (withdrawal || badTrip) {
            if (stage >= 3 || badTrip) {
                spawnIllusion(ILLUSION_COW_CHARGE, 70 + RANDOM.nextInt(36));
            } else if (stage == 2) {
                spawnIllusion(RANDOM.nextBoolean() ? ILLUSION_FAKE_PLAYER : ILLUSION_PLAYER_COPY, 60 + RANDOM.nextInt(34));
            } else if (stage == 1) {
                spawnIllusion(ILLUSION_FAKE_LAG, 34 + RANDOM.nextInt(26));
            }
        }
    }

    /**
     * Delay before the first rolled illusion. Example: a stage 2 withdrawal gives 48 - 20 + 0..24
     * = 28..52 ticks.
     */
    private static int initialIllusionDelay(int stage, boolean badTrip, boolean withdrawal) {
        if (badTrip || withdrawal) {
            return Math.max(8, 48 - stage * 10 + RANDOM.nextInt(25));
        }
        // Without withdrawal or a bad trip the first roll comes later: stage 3 waits 55..124 ticks
        // and stage 0 waits 140..319.
        if (stage >= 3) {
            return 55 + RANDOM.nextInt(70);
        }
        if (stage == 2) {
            return 80 + RANDOM.nextInt(110);
        }
        if (stage == 1) {
            return 110 + RANDOM.nextInt(150);
        }
        return 140 + RANDOM.nextInt(180);
    }

    /**
     * Panic request: the stage is held to 1..3. An idle effect is started as a server-controlled
     * withdrawal; a running one is escalated in place.
     */
    public static void clientPanic(int durationTicks, int requestedStage, boolean requestedBadTrip) {
        int safeStage = clampInt(requestedStage, 1, 3);
        if (!isActive()) {
            // Example: stage 2 starts with intensity 1.20 + 0.60 = 1.80 and, through
            // startInternal, its own opening illusion.
            startInternal(Math.max(20, durationTicks), 1.20F + safeStage * 0.30F, safeStage, requestedBadTrip, true, true);
            return;
        }

        // Escalation only raises: stage takes the higher value, badTrip stays set once set, and
        // withdrawal is forced on.
        serverControlled = true;
        stage = Math.max(stage, safeStage);
        badTrip = badTrip || requestedBadTrip;
        withdrawal = true;
        panicTicks = Math.max(panicTicks, Math.max(34, durationTicks));
        fovStrikeTicks = Math.max(fovStrikeTicks, Math.max(44, durationTicks + stage * 8));
        silhouetteTicks = Math.max(silhouetteTicks, 34 + RANDOM.nextInt(42));
        animalBurstTicks = Math.max(animalBurstTicks, 36 + RANDOM.nextInt(35));
        wordBurstTicks = Math.max(wordBurstTicks, 48 + RANDOM.nextInt(58));
        inventoryMushroomTicks = Math.max(inventoryMushroomTicks, 58 + RANDOM.nextInt(72));
        fakeLagTicks = Math.max(fakeLagTicks, 18 + stage * 10);
        glitchTicks = Math.max(glitchTicks, 24 + stage * 8);
        // Forced break with 12 extra ticks; it runs whether or not the player is flying, and it
        // reads the already raised stage.
        triggerFlightBreak(class_310.method_1551(), true);
        // Example: a stage 3 panic lifts intensity to at least 1.15 + 0.90 = 2.05.
        intensity = Math.max(intensity, 1.15F + safeStage * 0.30F);
        ticksLeft = Math.max(ticksLeft, Math.max(50, durationTicks));
        totalTicks = Math.max(totalTicks, ticksLeft);

        // The new illusion follows the requested stage and flag, not the merged ones, and it
        // replaces whatever illusion is running.
        if (safeStage >= 3 || requestedBadTrip) {
            spawnIllusion(ILLUSION_COW_CHARGE, Math.max(60, durationTicks));
        } else if (safeStage == 2) {
            spawnIllusion(RANDOM.nextBoolean() ? ILLUSION_FAKE_PLAYER : ILLUSION_PLAYER_COPY, Math.max(48, durationTicks));
        } else {
            spawnIllusion(ILLUSION_FAKE_LAG, Math.max(34, durationTicks));
        }
    }

    /**
     * Ignored while inactive. Example: " y " is trimmed and upper-cased to "Y", passes the check
     * and is stored as "y"; any other text is dropped with no change.
     */
    public static void showCoordinate(String axis, int value, int durationTicks) {
        if (!isActive()) {
            return;
        }
        String safeAxis = axis == null ? "" : axis.trim().toUpperCase(Locale.ROOT);
        if (!safeAxis.equals("X") && !safeAxis.equals("Y") && !safeAxis.equals("Z")) {
            return;
        }
        coordinateAxis = safeAxis.toLowerCase(Locale.ROOT);
        coordinateValue = value;
        // Readout length is held to 25..160 ticks; coordinateTotalTicks keeps the starting value
        // for render-side fades.
        coordinateTicks = Math.max(25, Math.min(durationTicks, 160));
        coordinateTotalTicks = coordinateTicks;
        coordinateSeed = RANDOM.nextLong();
        glitchTicks = Math.max(glitchTicks, 22);
        wordBurstTicks = Math.max(wordBurstTicks, 34);
        fakeLagTicks = Math.max(fakeLagTicks, 10);
    }

    public static void showS1TripCoordinates(String maskedX, String maskedY, String maskedZ, int durationTicks) {
        showS1TripCoordinates(maskedX, maskedY, maskedZ, durationTicks, false);
    }

    /**
     * Ignored while inactive. A persistent line is given 1200 ticks that tick never counts down,
     * so it lasts until stopS1TripCoordinates or stop; otherwise the length is held to 160..480.
     */
    public static void showS1TripCoordinates(String maskedX, String maskedY, String maskedZ, int durationTicks, boolean persistent) {
        if (!isActive()) {
            return;
        }
        s1TripCoordinateLine = coordinateLine(maskedX, maskedY, maskedZ);
        s1TripCoordinatePersistent = persistent;
        s1TripCoordinateTicks = persistent ? 1200 : Math.max(160, Math.min(durationTicks, 480));
        s1TripCoordinateTotalTicks = s1TripCoordinateTicks;
        s1TripCoordinateAgeTicks = 0;
        s1TripCoordinateSeed = RANDOM.nextLong();
        // A trip line raises the glitch, panic, word and lag timers harder than any other overlay
        // call.
        glitchTicks = Math.max(glitchTicks, 100);
        panicTicks = Math.max(panicTicks, 80);
        wordBurstTicks = Math.max(wordBurstTicks, 100);
        fakeLagTicks = Math.max(fakeLagTicks, 60);
    }

    /**
     * Clears only the trip overlay; the effect and the other overlays keep running.
     */
    public static void stopS1TripCoordinates() {
        s1TripCoordinateLine = "";
        s1TripCoordinateTicks = 0;
        s1TripCoordinateTotalTicks = 0;
        s1TripCoordinateAgeTicks = 0;
        s1TripCoordinateSeed = 0L;
        s1TripCoordinatePersistent = false;
    }

    /**
     * Works while inactive: the line and its timer are set either way, and tick counts them down
     * before its active check. Only the burst timers need a running effect.
     */
    public static void showS1Gift(String maskedX, String maskedY, String maskedZ, int durationTicks) {
        s1GiftLine = coordinateLine(maskedX, maskedY, maskedZ);
        // Length held to 100..280 ticks.
        s1GiftTicks = Math.max(100, Math.min(durationTicks, 280));
        s1GiftTotalTicks = s1GiftTicks;
        s1GiftAgeTicks = 0;
        s1GiftSeed = RANDOM.nextLong();
        if (isActive()) {
            glitchTicks = Math.max(glitchTicks, 36);
            panicTicks = Math.max(panicTicks, 28);
            wordBurstTicks = Math.max(wordBurstTicks, 54);
            fakeLagTicks = Math.max(fakeLagTicks, 18);
        }
    }

    /**
     * Builds the shared display text; each value passes through safeMask, and each axis label is
     * prefixed with the §c format code.
     */
    private static String coordinateLine(String maskedX, String maskedY, String maskedZ) {
        return "§cX: " + safeMask(maskedX) + "  §cY: " + safeMask(maskedY) + "  §cZ: " + safeMask(maskedZ);
    }

    /**
     * Reduces a value to exactly four characters. Example: "-123" keeps "123" and is padded to
     * "*123"; "98765" keeps its last four, "8765"; null, blank or digit-free input becomes "****".
     */
    private static String safeMask(String value) {
        if (value == null || value.isBlank()) {
            return obfuscateMask("****");
        }
        String cleaned = value.replaceAll("[^0-9*]", "");
        if (cleaned.isBlank()) {
            return obfuscateMask("****");
        }
        if (cleaned.length() > 4) {
            cleaned = cleaned.substring(cleaned.length() - 4);
        }
        while (cleaned.length() < 4) {
            cleaned = "*" + cleaned;
        }
        return obfuscateMask(cleaned);
    }

    // Masked digits are drawn with the obfuscated (§k) format, then red again.
    private static String obfuscateMask(String value) {
        // Example: "*123" becomes "§k*§r§c123", so each star is wrapped in §k and the colour is
        // restored before the next character.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '*') {
                out.append("§k*§r§c");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * After this isActive returns false and every getter reads zero, empty or "???", except the
     * gift overlay fields, which keep counting in tick.
     */
    public static void stop() {
        totalTicks = 0;
        ticksLeft = 0;
        ageTicks = 0;
        intensity = 0.0F;
        seed = 0L;
        serverControlled = false;
        badTrip = false;
        withdrawal = false;
        stage = 0;
        heartbeatTicks = 0;
        inventoryMushroomTicks = 0;
        wordBurstTicks = 0;
        animalBurstTicks = 0;
        panicTicks = 0;
        fovStrikeTicks = 0;
        silhouetteTicks = 0;
        fakeLagTicks = 0;
        glitchTicks = 0;
        flightBreakTicks = 0;
        flightBreakTotalTicks = 0;
        nextFlightBreakTicks = 0;
        flightBreakSide = 0.0F;
        flightBreakPitch = 0.0F;
        illusionType = ILLUSION_NONE;
        illusionTicks = 0;
        illusionTotalTicks = 0;
        nextIllusionTicks = 0;
        nextWordTicks = 0;
        nextAnimalTicks = 0;
        nextWhisperTicks = 0;
        nextSilhouetteTicks = 0;
        silhouetteSide = 0.0F;
        illusionSide = 0.0F;
        illusionDepth = 0.0F;
        illusionName = "???";
        cameraLockTicks = 0;
        cameraLockTotalTicks = 0;
        cameraLockYaw = 0.0F;
        cameraLockPitch = 0.0F;
        coordinateAxis = "";
        coordinateValue = 0;
        coordinateTicks = 0;
        coordinateTotalTicks = 0;
        coordinateSeed = 0L;
        s1TripCoordinateLine = "";
        s1TripCoordinateTicks = 0;
        s1TripCoordinateTotalTicks = 0;
        s1TripCoordinateAgeTicks = 0;
        s1TripCoordinateSeed = 0L;
        s1TripCoordinatePersistent = false;
        MushroomWorldHallucinations.clear();
    }

    /**
     * Ends only runs started by the server paths or clientPanic; a run started by start keeps
     * going.
     */
    public static void stopIfServerControlled() {
        if (serverControlled) {
            stop();
        }
    }

    /**
     * Per-tick driver. The overlays advance first, even while inactive; then the run ages, the
     * timers count down and the world layer ticks; the rolls that touch the player run last, only
     * when field_1724 is non-null.
     */
    public static void tick(class_310 client) {
        if (s1GiftTicks > 0) {
            s1GiftTicks--;
            s1GiftAgeTicks++;
            if (s1GiftTicks <= 0) {
                s1GiftLine = "";
                s1GiftTotalTicks = 0;
                s1GiftAgeTicks = 0;
                s1GiftSeed = 0L;
            }
        }
        // A persistent trip line only ages, giving render code a rising counter while its
        // remaining ticks stay fixed.
        if (s1TripCoordinateTicks > 0) {
            if (s1TripCoordinatePersistent) {
                s1TripCoordinateAgeTicks++;
            } else {
                s1TripCoordinateTicks--;
                s1TripCoordinateAgeTicks++;
                if (s1TripCoordinateTicks <= 0) {
                    stopS1TripCoordinates();
                }
            }
        }
        if (!isActive()) {
            return;
        }
        ageTicks++;
        ticksLeft--;
        // The run ends on the tick ticksLeft reaches zero, before the timers or rolls run, so the
        // last tick fires nothing new.
        if (ticksLeft <= 0) {
            stop();
            return;
        }

        if (coordinateTicks > 0) {
            coordinateTicks--;
        }
        if (inventoryMushroomTicks > 0) {
            inventoryMushroomTicks--;
        }
        if (wordBurstTicks > 0) {
            wordBurstTicks--;
        }
        if (animalBurstTicks > 0) {
            animalBurstTicks--;
        }
        if (panicTicks > 0) {
            panicTicks--;
        }
        if (fovStrikeTicks > 0) {
            fovStrikeTicks--;
        }
        if (silhouetteTicks > 0) {
            silhouetteTicks--;
        }
        if (fakeLagTicks > 0) {
            fakeLagTicks--;
        }
        if (glitchTicks > 0) {
            glitchTicks--;
        }
        if (flightBreakTicks > 0) {
            flightBreakTicks--;
        }
        if (cameraLockTicks > 0) {
            cameraLockTicks--;
        }
        // The world layer ticks before the expiry check, so it gets the illusion's last tick
        // before the clear.
        MushroomWorldHallucinations.tick(client);
        if (illusionTicks > 0) {
            illusionTicks--;
            if (illusionTicks <= 0) {
                illusionType = ILLUSION_NONE;
                illusionTotalTicks = 0;
                MushroomWorldHallucinations.clear();
            }
        }

        // Without field_1724 the timers above keep counting, but the heartbeat, whisper, word,
        // animal, silhouette and illusion countdowns pause.
        if (client.field_1724 == null) {
            return;
        }

        tickWithdrawalFlight(client);

        heartbeatTicks--;
        if (heartbeatTicks <= 0) {
            // Example: stage 3 waits 50 - 24 + 0..25 = 26..51 ticks. The countdown always runs,
            // but the sound plays only with a bad trip, withdrawal or stage 2 and up.
            heartbeatTicks = Math.max(10, 50 - stage * 8 + RANDOM.nextInt(26));
            if (badTrip || withdrawal || stage >= 2) {
                client.field_1724.method_5783(class_3417.field_15047.comp_349(), 0.11F + stage * 0.035F, 0.44F + RANDOM.nextFloat() * 0.18F);
            }
        }

        nextWhisperTicks--;
        if (nextWhisperTicks <= 0) {
            // Example: stage 0 waits 95..164 ticks between whispers and stage 3 waits 44..113; the
            // second sound is played 0.04 louder.
            nextWhisperTicks = Math.max(16, 95 - stage * 17 + RANDOM.nextInt(70));
            float volume = (badTrip ? 0.25F : 0.10F) + stage * 0.028F;
            if (RANDOM.nextBoolean()) {
                client.field_1724.method_5783(class_3417.field_14696, volume, 0.48F + RANDOM.nextFloat() * 0.25F);
            } else {
                client.field_1724.method_5783(class_3417.field_14798, volume + 0.04F, 0.52F + RANDOM.nextFloat() * 0.35F);
            }
        }

        nextWordTicks--;
        if (nextWordTicks <= 0) {
            // Assigned directly rather than through Math.max, so this roll can shorten a longer
            // word burst set elsewhere.
            wordBurstTicks = 30 + RANDOM.nextInt(badTrip ? 90 : 46);
            inventoryMushroomTicks = Math.max(inventoryMushroomTicks, 35 + RANDOM.nextInt(60));
            nextWordTicks = Math.max(22, 64 - stage * 10 + RANDOM.nextInt(82));
        }

        nextAnimalTicks--;
        if (nextAnimalTicks <= 0) {
            animalBurstTicks = 24 + RANDOM.nextInt(38);
            nextAnimalTicks = Math.max(34, 115 - stage * 20 + RANDOM.nextInt(92));
            // Panic chance per animal burst: 55 percent on a bad trip, otherwise 10 percent plus 9
            // per stage, so 37 percent at stage 3.
            if (RANDOM.nextFloat() < (badTrip ? 0.55F : 0.10F + stage * 0.09F)) {
                panicTicks = 26 + RANDOM.nextInt(54);
            }
        }

        // The countdown keeps falling below zero when the condition fails, so once stage, badTrip
        // or withdrawal qualifies, a silhouette fires on the very next tick.
        nextSilhouetteTicks--;
        if (nextSilhouetteTicks <= 0 && (stage >= 2 || badTrip || withdrawal)) {
            silhouetteTicks = 14 + RANDOM.nextInt(stage >= 3 || badTrip ? 36 : 24);
            silhouetteSide = RANDOM.nextBoolean() ? -1.0F : 1.0F;
            nextSilhouetteTicks = Math.max(14, 92 - stage * 19 + RANDOM.nextInt(82));
            if (badTrip || stage >= 3) {
                client.field_1724.method_5783(class_3417.field_14813, 0.16F, 0.52F + RANDOM.nextFloat() * 0.22F);
            }
        }

        nextIllusionTicks--;
        // A roll of ILLUSION_NONE spawns nothing and plays no sound, but the delay is still
        // refilled.
        if (nextIllusionTicks <= 0) {
            int type = chooseNextIllusion();
            int duration = switch (type) {
                case ILLUSION_FAKE_LAG -> 28 + RANDOM.nextInt(32);
                case ILLUSION_FAKE_PLAYER, ILLUSION_PLAYER_COPY -> 48 + RANDOM.nextInt(38);
                case ILLUSION_COW_CHARGE -> 58 + RANDOM.nextInt(38);
                default -> 0;
            };
            if (type != ILLUSION_NONE) {
                spawnIllusion(type, duration);
                playIllusionSound(client, type);
            }
            nextIllusionTicks = nextIllusionDelay();
        }
    }

    /**
     * Only for withdrawal at stage 1 or higher. While the player is not flight-like the countdown
     * still falls but stops at 4, so a break comes within about four flying ticks of taking off.
     */
    private static void tickWithdrawalFlight(class_310 client) {
        if (!withdrawal || stage <= 0 || client == null || client.field_1724 == null) {
            return;
        }

        if (!isFlightLike(client)) {
            nextFlightBreakTicks = Math.max(4, nextFlightBreakTicks - 1);
            return;
        }

        nextFlightBreakTicks--;
        if (nextFlightBreakTicks <= 0) {
            triggerFlightBreak(client, false);
            // Example: stage 3 waits 58 - 39 + 0..44 = 19..63 flying ticks before the next break.
            nextFlightBreakTicks = Math.max(8, 58 - stage * 13 + RANDOM.nextInt(45));
        }

        // At stage 3 each flight-like tick has a 1 percent chance to apply the
        // class_1294.field_5909 effect, amplifier 1, for 45..79 ticks; failures are swallowed.
        if (stage >= 3 && RANDOM.nextFloat() < 0.010F) {
            try {
                client.field_1724.method_6092(new class_1293(class_1294.field_5909, 45 + RANDOM.nextInt(35), 1, true, false, false));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Flight-like means the ability flag field_7479 is set, or method_24828 is false and either
     * the field_1903 key is held or the field_1351 velocity component is under 0.23 in size.
     */
    private static boolean isFlightLike(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690 == null) {
            return false;
        }

        boolean abilityFlight = false;
        try {
            // A failure reading the ability flag counts as not flying rather than ending the tick.
            abilityFlight = client.field_1724.method_31549().field_7479;
        } catch (Exception ignored) {
        }

        class_243 velocity = client.field_1724.method_18798();
        boolean hangingInAir = !client.field_1724.method_24828() && (client.field_1690.field_1903.method_1434() || Math.abs(velocity.field_1351) < 0.23D);
        return abilityFlight || hangingInAir;
    }

    /**
     * Starts a flight break with stage read as at least 1. Example: a forced break at stage 2
     * lasts 18 + 16 + 12 = 46 ticks; the timers are raised before the player check, so the screen
     * effect runs even without a player.
     */
    private static void triggerFlightBreak(class_310 client, boolean forced) {
        int safeStage = Math.max(1, stage);
        flightBreakTotalTicks = 18 + safeStage * 8 + (forced ? 12 : 0);
        flightBreakTicks = flightBreakTotalTicks;
        flightBreakSide = RANDOM.nextBoolean() ? -1.0F : 1.0F;
        flightBreakPitch = RANDOM.nextBoolean() ? -1.0F : 1.0F;
        fakeLagTicks = Math.max(fakeLagTicks, 16 + safeStage * 6);
        glitchTicks = Math.max(glitchTicks, 18 + safeStage * 7);
        fovStrikeTicks = Math.max(fovStrikeTicks, 34 + safeStage * 12);
        panicTicks = Math.max(panicTicks, safeStage >= 3 ? 40 : 22);

        if (client == null || client.field_1724 == null) {
            return;
        }

        try {
            // From stage 2 on, the ability flag field_7479 is cleared and method_7355 is called
            // when the flag was set.
            if (safeStage >= 2 && client.field_1724.method_31549().field_7479) {
                client.field_1724.method_31549().field_7479 = false;
                client.field_1724.method_7355();
            }
        } catch (Exception ignored) {
        }

        try {
            // Example at stage 3: a sideways push of 0.16, a random back push within plus or minus
            // 0.055, and field_1351 set to at most -0.285.
            class_243 velocity = client.field_1724.method_18798();
            double side = flightBreakSide * (0.070D + safeStage * 0.030D);
            double back = (RANDOM.nextDouble() - 0.5D) * (0.050D + safeStage * 0.020D);
            double drop = 0.120D + safeStage * 0.055D;
            client.field_1724.method_18800(velocity.field_1352 + side, Math.min(velocity.field_1351, -drop), velocity.field_1350 + back);
        } catch (Exception ignored) {
        }

        try {
            client.field_1724.method_5783(class_3417.field_14879, 0.12F + safeStage * 0.025F, 0.62F + RANDOM.nextFloat() * 0.20F);
            client.field_1724.method_5783(class_3417.field_15047.comp_349(), 0.12F + safeStage * 0.030F, 0.42F + RANDOM.nextFloat() * 0.16F);
        } catch (Exception ignored) {
        }

        // Stage 3 breaks add the same class_1294.field_5909 effect for 55..99 ticks.
        if (safeStage >= 3) {
            try {
                client.field_1724.method_6092(new class_1293(class_1294.field_5909, 55 + RANDOM.nextInt(45), 1, true, false, false));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Weighted roll per stage. Stage 0 without a bad trip gives 18 percent fake lag and otherwise
     * nothing; stage 1 gives 72/28 fake lag to fake player; stage 2 gives 44/34/22 fake player,
     * copy, fake lag.
     */
    private static int chooseNextIllusion() {
        if (stage <= 0 && !badTrip) {
            return RANDOM.nextFloat() < 0.18F ? ILLUSION_FAKE_LAG : ILLUSION_NONE;
        }
        if (stage == 1) {
            return RANDOM.nextFloat() < 0.72F ? ILLUSION_FAKE_LAG : ILLUSION_FAKE_PLAYER;
        }
        if (stage == 2) {
            float roll = RANDOM.nextFloat();
            if (roll < 0.44F) {
                return ILLUSION_FAKE_PLAYER;
            }
            if (roll < 0.78F) {
                return ILLUSION_PLAYER_COPY;
            }
            return ILLUSION_FAKE_LAG;
        }
        // Stage 3, and stage 0 with a bad trip, land here: 56 percent cow charge, 22 percent copy,
        // 22 percent fake player.
        float roll = RANDOM.nextFloat();
        if (roll < 0.56F) {
            return ILLUSION_COW_CHARGE;
        }
        if (roll < 0.78F) {
            return ILLUSION_PLAYER_COPY;
        }
        return ILLUSION_FAKE_PLAYER;
    }

    /**
     * A bad trip overrides the stage and gives the shortest gaps, 34..91 ticks; stage 0 waits
     * 130..309.
     */
    private static int nextIllusionDelay() {
        if (badTrip) {
            return 34 + RANDOM.nextInt(58);
        }
        if (stage >= 3) {
            return 48 + RANDOM.nextInt(90);
        }
        if (stage == 2) {
            return 72 + RANDOM.nextInt(115);
        }
        if (stage == 1) {
            return 95 + RANDOM.nextInt(145);
        }
        return 130 + RANDOM.nextInt(180);
    }

    /**
     * Stores the illusion, at least 8 ticks long, and rolls its side and depth. Fake lag holds
     * fakeLagTicks for the full length; other types add at most 18 ticks, a third of the length,
     * so 60 ticks give 18 and 30 give 10.
     */
    private static void spawnIllusion(int type, int durationTicks) {
        illusionType = type;
        illusionTicks = Math.max(8, durationTicks);
        illusionTotalTicks = illusionTicks;
        illusionSide = RANDOM.nextBoolean() ? -1.0F : 1.0F;
        illusionDepth = 0.28F + RANDOM.nextFloat() * 0.54F;
        fakeLagTicks = Math.max(fakeLagTicks, type == ILLUSION_FAKE_LAG ? illusionTicks : Math.min(18, illusionTicks / 3));
        glitchTicks = Math.max(glitchTicks, type == ILLUSION_COW_CHARGE ? 30 : type == ILLUSION_PLAYER_COPY ? 20 : 12);
        // Only the three visible types are spawned in the world layer; fake lag clears it,
        // removing any figure still shown.
        if (type == ILLUSION_COW_CHARGE || type == ILLUSION_FAKE_PLAYER || type == ILLUSION_PLAYER_COPY) {
            MushroomWorldHallucinations.spawn(type, illusionTicks, stage, badTrip);
        } else {
            MushroomWorldHallucinations.clear();
        }

        // A cow charge also locks the camera onto the angles the player holds at this moment.
        if (type == ILLUSION_COW_CHARGE) {
            panicTicks = Math.max(panicTicks, Math.min(illusionTicks, 70));
            animalBurstTicks = Math.max(animalBurstTicks, Math.min(illusionTicks, 60));
            fovStrikeTicks = Math.max(fovStrikeTicks, 72 + stage * 12);
            lockCameraForCow(illusionTicks);
            illusionName = "";
        } else if (type == ILLUSION_PLAYER_COPY) {
            // The copy takes the player's own name from method_5477; without a player the fixed
            // fallback text is used.
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null) {
                illusionName = client.field_1724.method_5477().getString();
            } else {
                illusionName = "ты";
            }
            fovStrikeTicks = Math.max(fovStrikeTicks, 42 + stage * 6);
        } else if (type == ILLUSION_FAKE_PLAYER) {
            illusionName = RANDOM.nextBoolean() ? "???" : "";
            fovStrikeTicks = Math.max(fovStrikeTicks, 34 + stage * 5);
        } else if (type == ILLUSION_FAKE_LAG) {
            illusionName = "";
            fovStrikeTicks = Math.max(fovStrikeTicks, 30 + stage * 4);
        }
    }

    /**
     * Does nothing without a player. The lock lasts at most 88 ticks; Math.max keeps a longer lock
     * already running, while the angles are always captured again.
     */
    private static void lockCameraForCow(int durationTicks) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }
        cameraLockTicks = Math.max(cameraLockTicks, Math.min(durationTicks, 88));
        cameraLockTotalTicks = Math.max(cameraLockTotalTicks, cameraLockTicks);
        cameraLockYaw = client.field_1724.method_36454();
        cameraLockPitch = client.field_1724.method_36455();
    }

    /**
     * Plays the cue for a rolled illusion; opening illusions from startInternal and clientPanic
     * get no cue from here.
     */
    private static void playIllusionSound(class_310 client, int type) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        switch (type) {
            case ILLUSION_COW_CHARGE -> {
                client.field_1724.method_5783(class_3417.field_14780, 0.18F + stage * 0.03F, 0.46F + RANDOM.nextFloat() * 0.12F);
                client.field_1724.method_5783(class_3417.field_14798, 0.21F, 0.62F + RANDOM.nextFloat() * 0.20F);
            }
            case ILLUSION_PLAYER_COPY, ILLUSION_FAKE_PLAYER -> {
                client.field_1724.method_5783(class_3417.field_14696, 0.10F + stage * 0.03F, 0.55F + RANDOM.nextFloat() * 0.20F);
                client.field_1724.method_5783(class_3417.field_14798, 0.13F, 0.55F + RANDOM.nextFloat() * 0.25F);
            }
            case ILLUSION_FAKE_LAG -> {
                client.field_1724.method_5783(class_3417.field_15047.comp_349(), 0.07F, 0.48F + RANDOM.nextFloat() * 0.25F);
            }
            default -> {
            }
        }
    }

    /**
     * Both counters must be positive; stop zeroes them and startInternal sets both to at least 20.
     */
    public static boolean isActive() {
        return ticksLeft > 0 && totalTicks > 0;
    }

    /**
     * Envelope times intensity. Example: total 1000 with 950 left gives progress 0.05, fade-in
     * smoothstep(0, 0.11, 0.05) ≈ 0.43, so intensity 1.5 yields about 0.65; from 86 percent
     * progress it falls to 0.
     */
    public static float renderStrength() {
        if (!isActive()) {
            return 0.0F;
        }
        float progress = 1.0F - (float) ticksLeft / (float) totalTicks;
        float fadeIn = smoothstep(0.0F, 0.11F, progress);
        float fadeOut = 1.0F - smoothstep(0.86F, 1.0F, progress);
        return clamp(fadeIn * fadeOut * intensity, 0.0F, 2.55F);
    }

    /**
     * Sums sine drifts and timer-gated terms, each scaled by stage, then multiplies by
     * renderStrength capped at 1.4.
     */
    public static float fovPulse(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }
        float t = ageTicks + tickDelta;
        float slow = (float) Math.sin(t * (0.030F + stage * 0.006F)) * (0.018F + stage * 0.006F);
        float crawl = (float) Math.sin(t * 0.083F + 2.0F) * (0.010F + stage * 0.004F);
        float panic = panicTicks > 0 ? (float) Math.sin(t * 0.28F) * (0.030F + stage * 0.006F) : 0.0F;
        float strike = 0.0F;
        if (fovStrikeTicks > 0) {
            float amp = 0.020F + stage * 0.012F + (badTrip ? 0.012F : 0.0F);
            // Strikes hold full strength until the last 28 ticks, then fade linearly; 14 ticks
            // left gives half.
            float envelope = Math.min(1.0F, fovStrikeTicks / 28.0F);
            float hits = (float) Math.sin(t * 0.96F) * amp + (float) Math.sin(t * 1.82F) * amp * 0.48F;
            strike = hits * envelope;
        }
        // Square wave that flips every 3 ticks: ages 0..2 push positive, 3..5 negative.
        float fakeLag = fakeLagTicks > 0 ? ((ageTicks / 3) % 2 == 0 ? (0.030F + stage * 0.008F) : (-0.018F - stage * 0.005F)) : 0.0F;
        float flightBreak = flightBreakStrength() * ((float) Math.sin(t * 0.86F) * (0.040F + stage * 0.012F) - (0.018F + stage * 0.007F));
        // Takes the larger of the local cow threat and the world layer's threat, so either one can
        // drive the zoom.
        float cow = (illusionType == ILLUSION_COW_CHARGE && illusionTicks > 0 ? Math.max(cowThreat(), MushroomWorldHallucinations.threat()) : 0.0F) * (0.050F + stage * 0.014F);
        return (slow + crawl + panic + strike + fakeLag + flightBreak + cow) * Math.min(1.4F, renderStrength());
    }

    /**
     * Multiplier is renderStrength plus 0.28, capped at 1, so the sway starts at 28 percent while
     * the envelope is still 0.
     */
    public static float cameraYawSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }
        float t = ageTicks + tickDelta;
        float base = (float) Math.sin(t * 0.038F) * (1.2F + stage * 0.65F);
        float panic = panicTicks > 0 ? (float) Math.sin(t * 0.34F) * (2.6F + stage * 1.05F) : 0.0F;
        // Square wave flipping every 4 ticks, larger on the positive side.
        float lag = fakeLagTicks > 0 ? ((ageTicks / 4) % 2 == 0 ? 1.9F + stage * 0.8F : -1.4F - stage * 0.5F) : 0.0F;
        float flightBreak = flightBreakSide * flightBreakStrength() * (5.4F + stage * 1.65F);
        float cow = illusionType == ILLUSION_COW_CHARGE && illusionTicks > 0 ? illusionSide * Math.max(cowThreat(), MushroomWorldHallucinations.threat()) * (3.8F + stage * 1.35F) : 0.0F;
        float lock = cameraLockYawOffset();
        return (base + panic + lag + flightBreak + cow + lock) * Math.min(1.0F, renderStrength() + 0.28F);
    }

    public static float cameraPitchSway(float tickDelta) {
        if (!isActive()) {
            return 0.0F;
        }
        float t = ageTicks + tickDelta;
        float base = (float) Math.cos(t * 0.041F) * (0.8F + stage * 0.4F);
        float panic = panicTicks > 0 ? (float) Math.cos(t * 0.31F) * (1.7F + stage * 0.55F) : 0.0F;
        // Pitch lag flips every 5 ticks; its negative side is fixed at -0.7 for any stage.
        float lag = fakeLagTicks > 0 ? ((ageTicks / 5) % 2 == 0 ? 0.95F + stage * 0.32F : -0.7F) : 0.0F;
        float flightBreak = flightBreakPitch * flightBreakStrength() * (3.2F + stage * 1.1F);
        float cow = illusionType == ILLUSION_COW_CHARGE && illusionTicks > 0 ? Math.max(cowThreat(), MushroomWorldHallucinations.threat()) * 2.1F : 0.0F;
        float lock = cameraLockPitchOffset();
        return (base + panic + lag + flightBreak + cow + lock) * Math.min(1.0F, renderStrength() + 0.28F);
    }

    /**
     * Pulls yaw toward the captured angle. The difference goes through class_3532.method_15393 and
     * is clamped to plus or minus 24; hold fades from 1 to 0 as the lock runs out. Example:
     * difference 30 at half the lock and stage 2 gives 24 * 0.5 * 0.91 ≈ 10.9.
     */
    private static float cameraLockYawOffset() {
        if (cameraLockTicks <= 0 || cameraLockTotalTicks <= 0) {
            return 0.0F;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return 0.0F;
        }
        float p = (float) cameraLockTicks / (float) cameraLockTotalTicks;
        float hold = smoothstep(0.0F, 1.0F, p);
        float diff = class_3532.method_15393(cameraLockYaw - client.field_1724.method_36454());
        return clamp(diff, -24.0F, 24.0F) * hold * (0.75F + stage * 0.08F);
    }

    /**
     * Same shape as the yaw lock but clamped to plus or minus 10 with a flat 0.70 factor and no
     * stage term.
     */
    private static float cameraLockPitchOffset() {
        if (cameraLockTicks <= 0 || cameraLockTotalTicks <= 0) {
            return 0.0F;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return 0.0F;
        }
        float p = (float) cameraLockTicks / (float) cameraLockTotalTicks;
        float hold = smoothstep(0.0F, 1.0F, p);
        return clamp(cameraLockPitch - client.field_1724.method_36455(), -10.0F, 10.0F) * hold * 0.70F;
    }

    /**
     * Rises from 0 to 1 between 30 and 92 percent of the charge. Example: 40 of 80 ticks left
     * gives p 0.5 and about 0.25.
     */
    private static float cowThreat() {
        if (illusionType != ILLUSION_COW_CHARGE || illusionTotalTicks <= 0 || illusionTicks <= 0) {
            return 0.0F;
        }
        float p = 1.0F - (float) illusionTicks / (float) illusionTotalTicks;
        return smoothstep(0.30F, 0.92F, p);
    }

    /**
     * Plain getters for render code; they return the live fields with no active check, so after
     * stop they read zeros and empty strings.
     */
    public static int ageTicks() {
        return ageTicks;
    }

    public static long seed() {
        return seed;
    }

    public static String coordinateAxis() {
        return coordinateAxis;
    }

    public static int coordinateValue() {
        return coordinateValue;
    }

    public static int coordinateTicks() {
        return coordinateTicks;
    }

    public static int coordinateTotalTicks() {
        return coordinateTotalTicks;
    }

    public static long coordinateSeed() {
        return coordinateSeed;
    }

    public static String s1TripCoordinateLine() {
        return s1TripCoordinateLine;
    }

    public static int s1TripCoordinateTicks() {
        return s1TripCoordinateTicks;
    }

    public static int s1TripCoordinateTotalTicks() {
        return s1TripCoordinateTotalTicks;
    }

    public static int s1TripCoordinateAgeTicks() {
        return s1TripCoordinateAgeTicks;
    }

    public static long s1TripCoordinateSeed() {
        return s1TripCoordinateSeed;
    }

    public static boolean s1TripCoordinatePersistent() {
        return s1TripCoordinatePersistent;
    }

    public static String s1GiftLine() {
        return s1GiftLine;
    }

    public static int s1GiftTicks() {
        return s1GiftTicks;
    }

    public static int s1GiftTotalTicks() {
        return s1GiftTotalTicks;
    }

    public static int s1GiftAgeTicks() {
        return s1GiftAgeTicks;
    }

    public static long s1GiftSeed() {
        return s1GiftSeed;
    }

    public static int inventoryMushroomTicks() {
        return inventoryMushroomTicks;
    }

    public static int wordBurstTicks() {
        return wordBurstTicks;
    }

    public static int animalBurstTicks() {
        return animalBurstTicks;
    }

    public static int panicTicks() {
        return panicTicks;
    }

    public static int silhouetteTicks() {
        return silhouetteTicks;
    }

    public static float silhouetteSide() {
        return silhouetteSide;
    }

    public static int stage() {
        return stage;
    }

    public static boolean badTrip() {
        return badTrip;
    }

    public static boolean withdrawal() {
        return withdrawal;
    }

    public static int fakeLagTicks() {
        return fakeLagTicks;
    }

    public static int glitchTicks() {
        return glitchTicks;
    }

    /**
     * Envelope for a flight break: ramps up over the first 18 percent, holds, then falls from 55
     * percent to the end. Example: 40 of 42 ticks left gives progress ≈ 0.05 and strength ≈ 0.18.
     */
    public static float flightBreakStrength() {
        if (flightBreakTicks <= 0 || flightBreakTotalTicks <= 0) {
            return 0.0F;
        }
        float progress = 1.0F - (float) flightBreakTicks / (float) flightBreakTotalTicks;
        float fadeIn = smoothstep(0.0F, 0.18F, progress);
        float fadeOut = 1.0F - smoothstep(0.55F, 1.0F, progress);
        return clamp(fadeIn * fadeOut, 0.0F, 1.0F);
    }

    public static int illusionType() {
        return illusionType;
    }

    public static int illusionTicks() {
        return illusionTicks;
    }

    public static int illusionTotalTicks() {
        return illusionTotalTicks;
    }

    public static float illusionSide() {
        return illusionSide;
    }

    public static float illusionDepth() {
        return illusionDepth;
    }

    public static String illusionName() {
        return illusionName;
    }

    /**
     * Cubic ease on the clamped ratio; edge0 must differ from edge1 or the division fails, and
     * every caller here passes distinct edges.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * When min exceeds max the result is min, since Math.max is applied last.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
