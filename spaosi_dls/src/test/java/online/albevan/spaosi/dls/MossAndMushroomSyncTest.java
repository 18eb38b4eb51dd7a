package online.albevan.spaosi.dls;

import static online.albevan.spaosi.dls.ServerEffectsTest.count;
import static online.albevan.spaosi.dls.ServerEffectsTest.parts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The moss_sync and mushroom_sync payloads (D8, D9) and pulling on a joint (D33). */
class MossAndMushroomSyncTest {
    @TempDir
    Path game;

    @Test
    void mossSyncStartsSmokesAndStops() {
        List<List<String>> parts = parts(game, "join", "payload spaosi_dls:moss_sync start|200|1|3", "tick 30", "hud",
                "chat smoke", "payload spaosi_dls:moss_sync smoke|2|0",
                "chat world", "payload spaosi_dls:moss_sync worldsmoke|5|64|5|90|0|2|1|0", "payload spaosi_dls:moss_sync worldsmoke|5|64",
                "chat stop", "payload spaosi_dls:moss_sync stop", "tick 1", "hud");

        assertTrue(parts.get(0).contains("draw: fill 0,0 640,40 #1E222222"), parts.get(0)::toString);
        assertTrue(count(parts.get(1), "particle: field_17430 at -?0\\.\\d\\d 65\\.\\d\\d 1\\.\\d\\d") >= 20, parts.get(1)::toString);
        // Released smoke from another player's joint, blown from 5 64 5 towards -x; the short message is dropped.
        long remote = count(parts.get(2), "particle: .*");
        assertTrue(remote > 0 && remote == count(parts.get(2), "particle: field_17430 at [34]\\.\\d\\d 6[34]\\.\\d\\d [45]\\.\\d\\d"), parts.get(2)::toString);
        assertEquals(0, count(parts.get(3), "draw: .*"), parts.get(3)::toString);
    }

    @Test
    void mushroomSyncOpensIllusionsPanicsAndStops() {
        List<List<String>> parts = parts(game, "join", "payload spaosi_dls:mushroom_sync start|300|1|0|1", "tick 12", "hud",
                "chat panic", "payload spaosi_dls:mushroom_sync panic|80|2|0", "tick 3", "world",
                "chat cow", "payload spaosi_dls:mushroom_sync panic|80|x|0", "tick 3", "world",
                "chat stop", "payload spaosi_dls:mushroom_sync stop", "tick 1", "world", "hud");

        // Withdrawal at stage 1 opens with fake lag: the screen drawn again 2 px aside.
        assertEquals(1, count(parts.get(0), "draw: fill (2,0 482|-2,0 478),270 #..122A18"), parts.get(0)::toString);
        // Stage 2 panic: a stranger or a copy of the player walks up.
        assertEquals(1, count(parts.get(1), "draw: player (мосслинг|Drifter_zone|) at .*"), parts.get(1)::toString);
        // An unreadable stage counts as 3: the cow charges.
        assertEquals(1, count(parts.get(2), "draw: entity cow cow at .*"), parts.get(2)::toString);
        assertEquals(0, count(parts.get(2), "draw: player .*"), parts.get(2)::toString);
        assertEquals(List.of("draw: camera yaw 0.00 pitch 0.00 fov 70.00", "draw: border x -1000.00..1000.00 z -1000.00..1000.00 #20A0FF alpha 1.00"),
                parts.get(3).stream().filter(line -> line.startsWith("draw: ")).toList(), parts.get(3)::toString);
    }

    @Test
    void pullingOnAJointSendsPullsThenReleasesSmokeAndClosesTheEyes() {
        List<List<String>> parts = parts(game, "join", "item Stick", "hold key.use", "tick 20", "release key.use", "tick 1",
                "chat joint", "item Joint", "hold key.use", "tick 8", "release key.use", "tick 1",
                "chat long", "hold key.use", "tick 40", "hud", "chat release", "release key.use", "tick 21", "hud",
                "chat later", "tick 60", "payload spaosi_dls:moss_sync stop", "tick 1", "hud");

        assertEquals(0, count(parts.get(0), "sent spaosi_dls:moss_pull: .*|particle: .*"), parts.get(0)::toString);
        // Shorter than 14 ticks: inhale puffs, but no pull or release message.
        assertEquals(0, count(parts.get(1), "sent spaosi_dls:moss_pull: .*"), parts.get(1)::toString);
        assertEquals(List.of("sent spaosi_dls:moss_pull: pull|1|1", "sent spaosi_dls:moss_pull: pull|1|2", "sent spaosi_dls:moss_pull: pull|2|2"),
                parts.get(2).stream().filter(line -> line.startsWith("sent spaosi_dls:moss_pull")).toList(), parts.get(2)::toString);
        // Inhale smoke while pulling; squinting, then the eyes close after the release.
        assertTrue(count(parts.get(2), "draw: fill .* #..8A8A84") > 0, parts.get(2)::toString);
        assertTrue(parts.get(2).contains("draw: fill 0,0 640,17 #26050505"), parts.get(2)::toString);
        assertTrue(parts.get(3).contains("sent spaosi_dls:moss_pull: release|2|2"), parts.get(3)::toString);
        assertTrue(count(parts.get(3), "particle: field_17430 .*") >= 20, parts.get(3)::toString);
        assertTrue(parts.get(3).contains("draw: fill 0,0 640,31 #29050505"), parts.get(3)::toString);
        // Once its smoke is gone, the pull's power leaves no trailing smoke on a later stop.
        assertEquals(0, count(parts.get(4), "draw: .*"), parts.get(4)::toString);
    }
}
