package ru.fennorel.plasmovoice.multipath;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

class PvMultipathClientTest {
    @TempDir
    Path game;

    @Test
    void startsAndConnectsThroughTheVoiceHost() throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/pv-multipath.json"), """
                {"hostOverride": "127.0.0.1", "ports": [41001, 41002], "includeAdvertisedEndpoint": false,
                 "discoveryIntervalMs": 100, "discoveryRounds": 2, "initialSelectionWaitMs": 500}
                """);

        List<String> lines = Launcher.run(game,
                "voice-server 41001,41002",
                "voice-connect 127.0.0.1 41001",
                "wait 1500",
                "command pv");

        assertTrue(lines.contains("event: voice addon loaded pv-multipath 0.5.0"), lines::toString);
        assertTrue(lines.contains("chat: [Голосовой чат] Проверяем подключение..."), lines::toString);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("chat: [Голосовой чат] Голосовой чат подключён. Качество: отличное")), lines::toString);
        assertTrue(lines.contains("chat: Состояние: подключено"), lines::toString);
        assertTrue(Files.readString(game.resolve("config/pv-multipath.json")).contains("\"failoverStartMs\": 4000"));
    }
}
