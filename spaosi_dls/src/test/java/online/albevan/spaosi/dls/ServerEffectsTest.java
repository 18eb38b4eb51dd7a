/*
 * Runs a scripted client through Launcher.run in a fresh game directory and checks its printed
 * lines for the effects that markers, payloads and world actions trigger. parts runs the actions
 * once and cuts the output into groups at each chat line, so assertions can target what was
 * printed before and after a separator. count counts the lines that match a whole regular
 * expression. Each test relies on the order of its actions: effects start, ticks move time on, and
 * hud or world print what is drawn at that moment.
 */
package online.albevan.spaosi.dls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

/** Effects the server picks through the marker's amplifier (D1–D5), leaving the world (D7), camera and crosshair (D38). */
class ServerEffectsTest {
    /**
     * JUnit gives each test its own empty directory, so state written by one run cannot reach
     * another test.
     */
    @TempDir
    Path game;

    /** The printed lines, split at each `chat` action the test puts in as a separator. */
    static List<List<String>> parts(Path game, String... actions) {
        // Starts with one empty group so output before the first separator has a place; with two
        // chat separators the result has three groups, and index 0 holds what came before the
        // first.
        List<List<String>> parts = new ArrayList<>(List.of(new ArrayList<>()));
        for (String line : Launcher.run(game, actions)) {
            // Any printed line starting with "chat: " opens a new group and is itself dropped, so
            // chat output the test did not send would shift every later group index.
            if (line.startsWith("chat: ")) parts.add(new ArrayList<>());
            else parts.getLast().add(line);
        }
        return parts;
    }

    /**
     * String.matches must match the whole line, which is why patterns that pin only a colour start
     * with ".*".
     */
    static long count(List<String> lines, String regex) {
        return lines.stream().filter(line -> line.matches(regex)).count();
    }

    @Test
    void mossMarkerDrawsSmokeAndWhisperFlashSwaysTheCameraAndANewMarkerStopsIt() {
        // Groups: 0 is the first marker up to "chat bad", 1 is the second marker with its hud and
        // world output, 2 is what follows the lazurite marker.
        List<List<String>> parts = parts(game, "join", "effect 6 600", "tick 92", "hud", "chat bad",
                "effect 18 600", "tick 92", "hud", "world", "chat lazurite", "effect 30 300", "tick 10", "hud");

        // Normal dose 1 at age 92: faint smoke bands, no whisper flash.
        assertTrue(parts.get(0).contains("draw: fill 0,0 640,40 #02222222"), parts.get(0)::toString);
        // The two dots accept any leading pair of hex digits, so no fill in this colour may appear
        // at any strength.
        assertEquals(0, count(parts.get(0), ".*#..464038"), parts.get(0)::toString);
        // Bad dose 3 (amplifier 18): darker bands, the whisper flash every 46 ticks, camera sway and FOV.
        List<String> bad = parts.get(1);
        assertTrue(bad.contains("draw: fill 0,0 640,40 #1E222222"), bad::toString);
        assertTrue(bad.contains("draw: fill 0,0 640,360 #11464038"), bad::toString);
        // This camera line comes from the world action in the same group, not from hud.
        assertTrue(bad.contains("draw: camera yaw -0.18 pitch 0.02 fov 71.21"), bad::toString);
        // Lazurite stops the moss run.
        assertEquals(0, count(parts.get(2), ".*#..222222"), parts.get(2)::toString);
        // The tint covers 640,360 here, but 480,270 in the next test, which draws its hud after
        // only 10 ticks.
        assertTrue(parts.get(2).contains("draw: fill 0,0 640,360 #0A4691FF"), parts.get(2)::toString);
    }

    @Test
    void lazuriteDazeTintsTheScreenPlaysItsSoundOnceAndStopsWhenTheMarkerGoes() {
        // Group 1 starts after the marker is set again with a duration of 0.
        List<List<String>> parts = parts(game, "join", "effect 30 300", "tick 10", "hud", "chat removed", "effect 30 0", "tick 1", "hud");

        List<String> daze = parts.get(0);
        // Exactly one play across ten ticks and a hud, so the sound must not repeat each tick.
        assertEquals(1, count(daze, "sound: field_26980 volume 0.08 pitch 0.92"), daze::toString);
        assertTrue(daze.contains("draw: fill 0,0 480,270 #0A4691FF"), daze::toString);
        assertEquals(12, count(daze, "draw: fill .* #..50CDFF"), daze::toString);
        // With the marker gone, hud prints no draw line at all, so no tint or band may linger.
        assertEquals(0, count(parts.get(1), "draw: .*"), parts.get(1)::toString);
    }

    @Test
    void mushroomHazeSpawnsGroundMushroomsOnceAndDrawsSporesWordsAndHeartbeat() {
        // 49 ticks plus 14 rounds of 10 makes 189 ticks and 15 hud frames, all inside the marker's
        // duration of 400.
        List<String> actions = new ArrayList<>(List.of("join", "effect 40 400", "tick 49", "hud"));
        for (int i = 0; i < 14; i++) actions.addAll(List.of("tick 10", "hud"));
        List<String> lines = Launcher.run(game, actions.toArray(String[]::new));

        // The marker is synced every tick; the run goes on instead of starting again.
        assertEquals(22, count(lines, "particle: field_28803 at .*"), lines::toString);
        assertTrue(lines.contains("draw: fill 0,0 640,360 #2536533A"), lines::toString);
        assertTrue(lines.contains("draw: fill 0,0 640,360 #2319341F"), lines::toString);
        // The colour pattern accepts any middle four hex digits but needs a final byte of 54, at
        // least 28 times over the 15 frames.
        assertTrue(count(lines, "draw: fill .* #..[0-9A-F]{4}54") >= 28, lines::toString);
        // Inside the Java string, \\d reaches the regex as \d, so each coordinate is an optionally
        // negative integer.
        assertTrue(count(lines, "draw: text \"x=-?\\d+ y=-?\\d+ z=-?\\d+\" at .*") > 0, lines::toString);
    }

    @Test
    void enderDustDrawsItsStarsAndFlashes() {
        List<String> lines = Launcher.run(game, "join", "effect 50 300", "tick 50", "hud");

        assertTrue(count(lines, "sound: field_14879 .*") >= 1, lines::toString);
        // Exactly one full-screen fill in this colour appears in the single hud frame.
        assertTrue(count(lines, "draw: fill 0,0 640,360 #..050210") == 1, lines::toString);
        assertTrue(count(lines, "draw: fill .* #..D7E6FF") > 20, lines::toString);
    }

    @Test
    void snusRushRetchesAndDrawsThePaperWashWithoutRestarting() {
        List<String> lines = Launcher.run(game, "join", "effect 70 160", "tick 60", "hud");

        // The opening retch comes once; later retches follow on their own timer.
        assertEquals(1, count(lines, "sound: field_17481 .*"), lines::toString);
        // At least three of these sounds play within the 60 ticks of a marker lasting 160.
        assertTrue(count(lines, "sound: field_19149 .*") >= 3, lines::toString);
        assertTrue(count(lines, "draw: fill 0,0 640,360 #..482C19") == 1, lines::toString);
    }

    @Test
    void leavingTheWorldClearsEffectsLasersTasksVoteCinematicAndArmourHiding() {
        // Groups: 0 runs through the payloads and 25 ticks, 1 holds the before frame plus leave
        // and rejoin, 2 holds the frame after rejoining. The laser's last field counts ticks, as
        // in the laser test, so it lasts 100.
        List<List<String>> parts = parts(game, "join", "player Bob 0 64 2 iron_helmet", "effect 18 600",
                "payload spaosi_dls:homelander_laser laser|0|65|0|1|65|0|100",
                "payload spaosi_core:nameplate_sync {\"kind\":\"task_overlay\",\"tasks\":[{\"title\":\"Собрать\",\"remainingMillis\":90000}]}",
                "payload spaosi_core:nameplate_sync {\"kind\":\"singularity_cinematic\",\"durationTicks\":200,\"title\":\"Сингулярность\"}",
                "payload spaosi_core:nameplate_sync {\"kind\":\"vote_overlay\",\"title\":\"Мэр\",\"options\":[{\"label\":\"Да\"}]}",
                "payload spaosi_core:armor_visibility_sync {\"kind\":\"armor_visibility\",\"hidden\":true}", "tick 25", "chat before", "hud", "world",
                "leave", "tick 1", "join", "player Bob 0 64 2 iron_helmet", "chat after", "tick 1", "hud", "world");

        // Laser particles are printed during the 25 ticks, so they land in group 0.
        assertTrue(count(parts.get(0), "particle: field_11240 .*") > 0, parts.get(0)::toString);
        List<String> before = parts.get(1);
        assertTrue(before.contains("draw: fill 0,0 640,40 #0B222222"), before::toString);
        // Each of the three overlays draws its title once.
        assertEquals(3, count(before, "draw: text \"(Собрать|Сингулярность|Мэр)\" .*"), before::toString);
        // With armour hiding on, Bob's helmet is not drawn.
        assertEquals(0, count(before, "draw: armor .*"), before::toString);
        List<String> after = parts.get(2);
        // After rejoining, no particle, fill or text line appears, so the marker, laser and all
        // three overlays are gone.
        assertEquals(0, count(after, "particle: .*|draw: (fill|text) .*"), after::toString);
        // The camera is back at yaw 0, pitch 0 and FOV 70.00.
        assertTrue(after.contains("draw: camera yaw 0.00 pitch 0.00 fov 70.00"), after::toString);
        // Armour hiding is cleared as well, so Bob's helmet is drawn again.
        assertTrue(after.contains("draw: armor iron_helmet"), after::toString);
    }

    @Test
    void theCrosshairSkipsAPlayerRidingYouAndSpectatorsBehindIt() {
        // Bob at z 1 and Carl at z 2 stand in a line in front of the player. Dan joins at z 2.8
        // behind Carl before Carl becomes a spectator.
        List<List<String>> parts = parts(game, "join", "player Bob 0 64 1", "player Carl 0 64 2", "world", "chat ride", "ride Bob", "world",
                "chat spectator", "player Dan 0 64 2.8", "spectator Carl", "world");

        // With nothing to skip, the nearest player is targeted.
        assertTrue(parts.get(0).contains("draw: crosshair on Bob Bob"), parts.get(0)::toString);
        assertTrue(parts.get(0).contains("draw: camera yaw 0.00 pitch 0.00 fov 70.00"), parts.get(0)::toString);
        // After the ride action the crosshair passes over Bob to Carl.
        assertTrue(parts.get(1).contains("draw: crosshair on Carl Carl"), parts.get(1)::toString);
        // Bob is still skipped and spectator Carl is passed over too, so Dan behind them is hit.
        assertTrue(parts.get(2).contains("draw: crosshair on Dan Dan"), parts.get(2)::toString);
    }
}
