package ru.fennorel.plasmovoice.multipath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

class PvMultipathClientTest {
    /**
     * Shortened timings, so selection, failover and timeouts happen within the few seconds of
     * waits each test uses. The string ends without a trailing comma.
     */
    private static final String FAST = "\"discoveryIntervalMs\": 100, \"discoveryRounds\": 2, \"initialSelectionWaitMs\": 500,"
            + " \"failoverStartMs\": 1000, \"softTimeoutMs\": 1500, \"recoveryProbeIntervalMs\": 1000,"
            + " \"diagnosticEndpointTimeoutMs\": 1500";
    /**
     * Prefix of the addon's own chat messages; the status lines printed by pv and pvdiag are
     * asserted without it.
     */
    private static final String CHAT = "chat: [Голосовой чат] ";

    @TempDir
    Path game;

    private List<String> run(String config, String... actions) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/pv-multipath.json"), config);
        return Launcher.run(game, actions);
    }

    /**
     * more is pasted directly after FAST, so it must be empty or start with a comma, as in the
     * hardTimeoutMs case below.
     */
    private static String loopback(String ports, String more) {
        return "{\"hostOverride\": \"127.0.0.1\", \"ports\": [" + ports + "], \"includeAdvertisedEndpoint\": false, "
                + FAST + more + "}";
    }

    private static void assertHas(List<String> lines, String expected) {
        assertTrue(lines.contains(expected), () -> "missing <" + expected + "> in " + lines);
    }

    private static void assertStarts(List<String> lines, String prefix) {
        assertTrue(lines.stream().anyMatch(line -> line.startsWith(prefix)), () -> "no <" + prefix + "…> in " + lines);
    }

    private static List<byte[]> replies(List<String> lines, String channel) {
        List<byte[]> replies = new ArrayList<>();
        // The trailing colon and space keep the diagnostic_response prefix from also matching
        // diagnostic_response_v2 lines.
        String prefix = "sent pv_multipath:" + channel + ": ";
        lines.stream().filter(line -> line.startsWith(prefix))
                .forEach(line -> replies.add(HexFormat.of().parseHex(line.substring(prefix.length()))));
        return replies;
    }

    @Test
    void startsAndConnectsThroughTheVoiceHost() throws IOException {
        // The 1200 ms wait outlasts initialSelectionWaitMs of 500, and two answering ports must
        // still give exactly one connected event.
        List<String> lines = run(loopback("41001, 41002", ""),
                "voice-server 41001,41002",
                "voice-connect 127.0.0.1 41001",
                "wait 1200",
                "command pvdiag");

        assertHas(lines, "event: voice addon loaded pv-multipath 0.5.0");
        assertHas(lines, CHAT + "Проверяем подключение...");
        assertStarts(lines, CHAT + "Голосовой чат подключён. Качество: отличное");
        assertEquals(1, lines.stream().filter("event: voice connected"::equals).count());
        assertHas(lines, "chat: Состояние: подключено");
        assertHas(lines, "chat: Выбор подключения: автоматический");
        assertHas(lines, "chat: [ Проверить ]{/pv check}  [ Варианты ]{/pv routes}  [ Автовыбор ]{/pv auto}");
    }

    @Test
    void brokenOrOutOfRangeConfigIsReplacedByClampedValues() throws IOException {
        // Expected results: 0, 70000 and the repeated 41010 are dropped, and rounds 99 become 5.
        // softTimeoutMs rises to 20500, which is 500 above failoverStartMs 20000. The absent
        // hardTimeoutMs becomes 30000 and manualPort 70000 becomes 0.
        run("{\"ports\": [41010, 0, 41010, 70000], \"discoveryRounds\": 99, \"failoverStartMs\": 20000,"
                + " \"softTimeoutMs\": 100, \"manualPort\": 70000}");
        String clamped = Files.readString(game.resolve("config/pv-multipath.json"));
        assertTrue(clamped.replaceAll("\\s", "").contains("\"ports\":[41010]"), clamped);
        assertTrue(clamped.contains("\"discoveryRounds\": 5"), clamped);
        assertTrue(clamped.contains("\"softTimeoutMs\": 20500"), clamped);
        assertTrue(clamped.contains("\"hardTimeoutMs\": 30000"), clamped);
        assertTrue(clamped.contains("\"manualPort\": 0"), clamped);

        // Unparsable JSON is rewritten with defaults, checked through discoveryRounds 3.
        run("{ not json");
        assertTrue(Files.readString(game.resolve("config/pv-multipath.json")).contains("\"discoveryRounds\": 3"));
    }

    @Test
    void noAnsweringRouteOffersACheck() throws IOException {
        // The only port is muted before connecting, so no route answers within the 800 ms wait.
        List<String> lines = run(loopback("41021", ""),
                "voice-server 41021",
                "mute 41021",
                "voice-connect 127.0.0.1 41021",
                "wait 800",
                "command pv");

        assertHas(lines, CHAT + "Не удалось найти рабочее подключение. [ Проверить ещё раз ]{/pv check}");
        assertHas(lines, "chat: Состояние: рабочее подключение не найдено.");
    }

    @Test
    void voiceTravelsOnlyOverTheSelectedRouteAndCloseIsIdempotent() throws IOException {
        // pv use 1 pins the route on 41031. Audio from 41032 then yields no audio event, only the
        // sequence-2 packet on 41031 does, and the second leave adds no second DISCONNECT.
        List<String> lines = run(loopback("41031, 41032", ""),
                "voice-server 41031,41032",
                "voice-connect 127.0.0.1 41031",
                "wait 1200",
                "command pv use 1",
                "voice-speak",
                "voice-audio 41032",
                "voice-audio 41031 2",
                "wait 300",
                "leave",
                "leave",
                "command pv");

        assertHas(lines, "event: voice server got audio #1 on port 41031");
        assertEquals(1, lines.stream().filter(line -> line.startsWith("event: voice audio from")).count(), lines::toString);
        assertStarts(lines, "event: voice source info requested");
        assertTrue(lines.stream().anyMatch(line -> line.matches("event: voice self source .* sequence 2")), lines::toString);
        assertEquals(1, lines.stream().filter("event: voice closed DISCONNECT"::equals).count());
        assertHas(lines, "chat: Состояние: подключение ещё не установлено.");
    }

    @Test
    void routesCanBeListedChosenCheckedAndLeftToAutomaticSelection() throws IOException {
        // With three routes, the listing shows two with a choose link whose number matches its pv
        // use argument and one marked as in use. 99 fails Brigadier's upper bound of 16 before
        // reaching the addon.
        List<String> lines = run(loopback("41041, 41042, 41043", ""),
                "voice-server 41041,41042,41043",
                "voice-connect 127.0.0.1 41041",
                "wait 1200",
                "command pv routes",
                "command pv use 2",
                "command pv use 99",
                "command pv check",
                "wait 2000",
                "command pv auto",
                "wait 2000");

        assertEquals(2, lines.stream().filter(line -> line.matches("chat: ([123])\\. отличное.* \\[ Выбрать ]\\{/pv use \\1}")).count(), lines::toString);
        assertEquals(1, lines.stream().filter(line -> line.matches("chat: [123]\\. отличное.* — используется ")).count(), lines::toString);
        assertHas(lines, CHAT + "Подключение изменено. Попробуйте говорить.");
        assertHas(lines, "chat: Integer must not be more than 16, found 99 at position 7: pv use <--[HERE]");
        assertStarts(lines, CHAT + "Проверка завершена. Найдено подключений: 3. Оставлен выбранный вручную вариант — отличное");
        assertHas(lines, CHAT + "Если голос всё ещё не работает: [ Выбрать вручную ]{/pv routes}");
        assertHas(lines, CHAT + "Включён автоматический выбор лучшего подключения.");
        assertStarts(lines, CHAT + "Проверка завершена. Найдено подключений: 3. Выбран лучший вариант");
        // check keeps the manual choice, while auto both picks the best route and writes
        // manualPort 0 back to the file.
        assertTrue(Files.readString(game.resolve("config/pv-multipath.json")).contains("\"manualPort\": 0"));
    }

    @Test
    void silentRoutesFailOverThenTimeOutAndClose() throws IOException {
        // Muting the pinned 41051 makes the addon drop to automatic and report recovery. Muting
        // 41052 too leaves no route: the diagnostic reply sent 3200 ms later reports DEGRADED, and
        // 3500 ms after that, past the 6000 ms hard timeout, the connection closes as TIMED_OUT.
        List<String> lines = run(loopback("41051, 41052", ", \"hardTimeoutMs\": 6000, \"closeOnHardTimeout\": true"),
                "voice-server 41051,41052",
                "voice-connect 127.0.0.1 41051",
                "wait 1200",
                "command pv use 1",
                "mute 41051",
                "wait 2500",
                "mute 41052",
                "wait 3200",
                "payload pv_multipath:diagnostic_request_v2 020000000000000001000000000000000200",
                "wait 3500");

        assertHas(lines, CHAT + "Выбранное вручную подключение недоступно. Включён автовыбор.");
        assertStarts(lines, CHAT + "Соединение голосового чата восстановлено.");
        assertHas(lines, "event: voice timed out true");
        assertHas(lines, "event: voice closed TIMED_OUT");
        assertTrue(Files.readString(game.resolve("config/pv-multipath.json")).contains("\"manualPort\": 0"));
        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(replies(lines, "diagnostic_response_v2").getFirst()));
        // 18 bytes are the version byte, 16 further bytes and the result byte, as in v2Summary;
        // one string follows before the lifecycle.
        reply.skipNBytes(18);
        reply.readUTF();
        assertEquals("DEGRADED", reply.readUTF());
    }

    @Test
    void serverDiagnosticsAnswerInBothVersions() throws IOException {
        // [::zz cannot be parsed as a host, so 41061 is expected as RESOLVE_FAILED, while
        // includeAdvertisedEndpoint adds the 41062 endpoint the voice server was reached on.
        List<String> lines = run("{\"hostOverride\": \"[::zz\", \"ports\": [41061], \"includeAdvertisedEndpoint\": true, " + FAST + "}",
                "join",
                "payload pv_multipath:diagnostic_request 01000000000000000a000000000000000b",
                "voice-server 41062",
                "voice-connect 127.0.0.1 41062",
                "wait 1200",
                "payload pv_multipath:diagnostic_request 01000000000000000a000000000000000b",
                "payload pv_multipath:diagnostic_request_v2 020000000000000001000000000000000200",
                "payload pv_multipath:diagnostic_request_v2 02000000000000000100000000000000020100",
                "payload pv_multipath:diagnostic_request 02000000000000000a000000000000000b",
                "wait 2000",
                "payload pv_multipath:diagnostic_request_v2 020000000000000001000000000000000201",
                "wait 2000");

        List<byte[]> legacy = replies(lines, "diagnostic_response");
        // Three legacy requests are sent, but only two replies are expected: one before any voice
        // connection and one after it.
        assertEquals(2, legacy.size(), lines::toString);
        DataInputStream noClient = new DataInputStream(new ByteArrayInputStream(legacy.get(0)));
        // With no voice client the reply is a leading byte, the two longs 10 and 11, and a final
        // byte.
        assertEquals(1, noClient.readUnsignedByte());
        assertEquals(10L, noClient.readLong());
        assertEquals(11L, noClient.readLong());
        assertEquals(1, noClient.readUnsignedByte());
        DataInputStream scanned = new DataInputStream(new ByteArrayInputStream(legacy.get(1)));
        // 17 bytes skip the leading byte and the two longs. What follows is a byte, the addon
        // version, two ints, and a byte, label and byte for the advertised endpoint.
        scanned.skipNBytes(17);
        assertEquals(0, scanned.readUnsignedByte());
        assertEquals("0.5.0", scanned.readUTF());
        assertEquals(0, scanned.readInt());
        assertEquals(41062, scanned.readInt());
        assertEquals(2, scanned.readUnsignedByte());
        assertEquals("41062/UDP", scanned.readUTF());
        assertEquals(3, scanned.readUnsignedByte());

        List<byte[]> v2 = replies(lines, "diagnostic_response_v2");
        // Of the three v2 requests, two get a reply, and both report lifecycle CONNECTED with
        // result 0.
        assertEquals(2, v2.size(), lines::toString);
        assertEquals(List.of("CONNECTED 0", "CONNECTED 0"), List.of(v2Summary(v2.get(0)), v2Summary(v2.get(1))));
        DataInputStream routes = new DataInputStream(new ByteArrayInputStream(v2.get(1)));
        routes.skipNBytes(18);
        routes.readUTF();
        routes.readUTF();
        // Skips 8 + 9*8 + 3*4 + 8*8 = 156 bytes of fixed-width numbers between the header strings
        // and the route list.
        routes.skipNBytes(8 + 9 * 8 + 3 * 4 + 8 * 8);
        routes.readUTF();
        routes.readUTF();
        routes.readUTF();
        assertEquals(2, routes.readUnsignedByte());
        assertEquals("41062/UDP", routes.readUTF());
        assertEquals("ACTIVE", routes.readUTF());
        // Each route has 28 fixed bytes (two longs and three ints) plus one more string after its
        // label and state; the active route is listed before the failed one.
        routes.skipNBytes(8 + 8 + 4 + 4 + 4);
        routes.readUTF();
        assertEquals("41061/UDP", routes.readUTF());
        assertEquals("RESOLVE_FAILED", routes.readUTF());
    }

    /** The lifecycle and the result code of a version 2 reply. */
    private static String v2Summary(byte[] reply) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(reply));
        assertEquals(2, input.readUnsignedByte());
        input.skipNBytes(16);
        // The result byte follows the version byte and 16 skipped bytes. The string after the
        // first one is the lifecycle, so a reply reads like CONNECTED 0.
        int result = input.readUnsignedByte();
        input.readUTF();
        return input.readUTF() + " " + result;
    }
}
