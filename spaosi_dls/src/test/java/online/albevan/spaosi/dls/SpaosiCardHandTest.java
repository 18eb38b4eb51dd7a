package online.albevan.spaosi.dls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

class SpaosiCardHandTest {
    private static final String DEAL = "payload spaosi_dls:card_hand_sync hand|A♠|10♥|K♦|7♣";
    private static final String OPEN = "screen: SpaosiCardHandScreen \"Карты\"";

    @TempDir
    Path game;

    private static void assertHas(List<String> lines, String expected) {
        assertTrue(lines.contains(expected), () -> "missing <" + expected + "> in " + lines);
    }

    @Test
    void aDealtHandOpensAndTheClickedCardIsSent() {
        List<String> lines = Launcher.run(game, "join", "tick", DEAL, "tick", "screen", "click 240 160",
                "press escape", "command cardshow", "tick");

        assertHas(lines, OPEN);
        // Four cards on an arc 1.6 blocks ahead, 0.35 below the eyes: the outer ones come nearer.
        assertHas(lines, "draw: fill 171,144 221,212 #FFF4EEE2");
        assertHas(lines, "draw: fill 230,144 279,210 #FFF4EEE2");
        assertHas(lines, "draw: text \"K♦\" at 248,148 #FF2A1B3D");
        // 240,160 lies on the 10♥ and the K♦; the K♦ lies on top.
        assertHas(lines, "sent spaosi_dls:card_click: 2|K♦");
        assertHas(lines, "sound: field_14627 volume 0.70 pitch 1.00");
        // Typed in the chat, /cardshow brings the hand back once the chat has closed.
        assertEquals(OPEN, lines.stream().filter(line -> line.startsWith("screen: ")).toList().getLast(), lines::toString);
    }

    @Test
    void cardCommandsAnswerInChatAndTheSettingsPersist() throws IOException {
        List<String> lines = Launcher.run(game, "join", "command cardshow",
                "command cardview distance 2.5", "command cardview distance 5",
                "command cardview height 0.4", "command cardview height -2",
                "command cardview gap 0.5", "command cardview gap 0.05",
                "command cardview radius 1.5", "command cardview radius 3.5",
                "command cardview scale 0.03", "command cardview scale 0.1",
                "command cardview debug on", "command cardposition", "command cardpositon clear");

        assertHas(lines, "chat: Карт на руке нет");
        assertHas(lines, "chat: Дистанция карт: 2.50");
        assertHas(lines, "chat: Double must not be more than 4.0, found 5.0 at position 18: cardview distance <--[HERE]");
        assertHas(lines, "chat: Высота карт: 0.40");
        assertHas(lines, "chat: Double must not be less than -1.4, found -2.0 at position 16: cardview height <--[HERE]");
        assertHas(lines, "chat: Наложение карт: 0.50");
        assertHas(lines, "chat: Double must not be less than 0.1, found 0.05 at position 13: cardview gap <--[HERE]");
        assertHas(lines, "chat: Ширина рядов карт: 1.50");
        assertHas(lines, "chat: Double must not be more than 3.0, found 3.5 at position 16: cardview radius <--[HERE]");
        // /cardview scale is in blocks per card pixel: 0.03 / 0.025 is the slider's 1.20.
        assertHas(lines, "chat: Размер карт: 1.20");
        assertHas(lines, "chat: Double must not be more than 0.09, found 0.1 at position 15: cardview scale <--[HERE]");
        assertHas(lines, "chat: Отладка карт: вкл");
        assertHas(lines, "chat: Позиция карт закреплена");
        assertHas(lines, "chat: Позиция карт свободная");
        assertEquals("{\"distance\":2.5,\"height\":0.4,\"gap\":0.5,\"radius\":1.5,\"scale\":1.2,\"soundVolume\":0.7}",
                Files.readString(game.resolve("config/spaosi_dls_cards.json")));

        // The next start reads them back: the settings screen shows the distance set above.
        List<String> next = Launcher.run(game, "join", "command cardview", "tick", "screen");
        assertEquals("screen: SpaosiCardSettingsScreen \"Карты\"", next.stream().filter(line -> line.startsWith("screen: ")).toList().getLast());
        assertHas(next, "draw: text \"2.50\" at 374,64 #FFBFAEFF");
    }

    @Test
    void modMenuOpensTheSettingsWhoseSliderSetsTheSize() throws IOException {
        List<String> lines = Launcher.run(game, "config spaosi_dls", "click 282 200", "screen");

        assertHas(lines, "screen: SpaosiCardSettingsScreen \"Карты\"");
        // Halfway along the size slider: 0.60 + 1.05 * 0.5.
        assertHas(lines, "draw: text \"1.13\" at 374,184 #FFBFAEFF");
        assertTrue(Files.readString(game.resolve("config/spaosi_dls_cards.json")).contains("\"scale\":1.125"));
    }

    @Test
    void aNewHandWaitsForTheOpenScreenAndClearTakesItAway() {
        List<String> lines = Launcher.run(game, "join", "tick", "config spaosi_dls", DEAL, "tick",
                "press escape", "hud", "tick", "hud", "config spaosi_dls", "payload spaosi_dls:card_hand_sync clear",
                "press escape", "tick");

        int closed = lines.indexOf("screen: closed SpaosiCardSettingsScreen \"Карты\"");
        int hint = lines.indexOf("draw: text \"Карты: 4 — /cardshow\" at 180,208 #FFEDE8FF");
        // The hand opens only on the first tick after the settings screen closed; the hint shows
        // while it is closed, and not once it is open. A hand taken away while the settings lay
        // over it closes when the hand screen is back.
        assertTrue(closed >= 0 && hint > closed && lines.indexOf(OPEN) > hint, lines::toString);
        assertEquals(1, lines.stream().filter(line -> line.contains("— /cardshow")).count(), lines::toString);
        assertTrue(lines.indexOf("screen: closed SpaosiCardHandScreen \"Карты\"") > lines.lastIndexOf(OPEN), lines::toString);
        assertFalse(lines.contains("sent spaosi_dls:card_click: 0|A♠"));
    }
}
