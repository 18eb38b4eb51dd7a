/*
 * Drives the scripted client with bridge payloads, key actions and a local HTTP server, then
 * checks what it draws, plays, sends and registers. Payload actions name a channel followed by a
 * pipe-separated or JSON body. sent keeps only the outgoing ability-key and quick-tool packets, so
 * a whole request sequence can be compared as one list. The HD skin tests start serve on a free
 * loopback port, build PNGs with png and expected hashes with sha256, and stop the server in
 * finally so it shuts down even when an assertion fails.
 */
package online.albevan.spaosi.dls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

class SpaosiBridgeClientTest {
    /**
     * A name-based UUID built from the bytes of "Bob". Payloads address the scripted player Bob by
     * this id, so the tests rely on the launcher giving him the same one.
     */
    private static final String BOB = UUID.nameUUIDFromBytes("Bob".getBytes()).toString();

    @TempDir
    Path game;

    private static List<String> sent(List<String> lines) {
        // The "women" prefix matches the quick-tool request channel, and the other prefix matches
        // the ability keys.
        return lines.stream().filter(line -> line.startsWith("sent spaosi_dls:homelander_key") || line.startsWith("sent spaosi_dls:women")).toList();
    }

    @Test
    void snusSyncStartsTheRushAndStopEndsIt() {
        // "screen" prints the current screen after stop, and that "screen: none" line divides the
        // output into before and after.
        List<String> lines = Launcher.run(game, "join", "payload spaosi_dls:snus_sync start|60|2|1", "tick", "hud",
                "payload spaosi_dls:snus_sync stop", "screen", "hud");

        // Power 2 started hard: the first retch at volume 0.30 + 2 * 0.06.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("sound: field_19149 volume 0.42 ")), lines::toString);
        // If the line is missing, indexOf returns -1 and subList throws, so the test fails instead
        // of passing on empty ranges.
        int stop = lines.indexOf("screen: none");
        assertTrue(lines.subList(0, stop).stream().anyMatch(line -> line.startsWith("draw:")), lines::toString);
        assertTrue(lines.subList(stop, lines.size()).stream().noneMatch(line -> line.startsWith("draw:")), lines::toString);
    }

    @Test
    void homelanderLaserDrawsAParticleBeamForItsTicks() {
        // The beam runs from 0,65,0 to 1,65,0 and lasts the final field's 2 ticks. The third tick
        // shows that it stops.
        List<String> lines = Launcher.run(game, "join", "payload spaosi_dls:homelander_laser laser|0|65|0|1|65|0|2", "tick 3");

        List<String> particles = lines.stream().filter(line -> line.startsWith("particle:")).toList();
        // A 1-block beam has 6 points (4 particles at the first), drawn on 2 ticks.
        assertEquals(2 * 16, particles.size(), lines::toString);
        // A point 0.80 along the beam's x axis at its y of 65.
        assertTrue(particles.contains("particle: field_11240 at 0.80 65.00 0.00"), lines::toString);
    }

    @Test
    void recipeOpenAsNameplateKindOpensTheRecipeScreen() {
        // The null ingredient is an empty slot in the list, not an item.
        List<String> lines = Launcher.run(game, "join",
                "payload spaosi_core:nameplate_sync {\"kind\":\"recipe_open\",\"title\":\"Хлеб\",\"ingredients\":[\"wheat\",null,\"paper\"]}",
                "screen");

        assertTrue(lines.contains("screen: SpaosiRecipeScreen \"Хлеб\""), lines::toString);
        assertTrue(lines.contains("draw: item Wheat at 190,87"), lines::toString);
        assertTrue(lines.contains("draw: item Paper at 274,87"), lines::toString);
    }

    @Test
    void armorVisibilityHidesTheListedPlayersThenEveryone() {
        String hide = "payload spaosi_core:armor_visibility_sync {\"kind\":\"armor_visibility\",";
        // The first message hides only the listed target, Bob. The second carries a top-level
        // hidden flag and hides everyone. A world action follows each.
        List<String> lines = Launcher.run(game, "join", "player Bob 0 64 2 iron_helmet", "player Alex 3 64 2 gold_boots",
                hide + "\"targets\":[{\"uuid\":\"" + BOB + "\",\"hidden\":true}]}", "world",
                hide + "\"hidden\":true}", "world");

        List<String> drawn = lines.stream().filter(line -> line.startsWith("draw: player") || line.startsWith("draw: armor")).toList();
        // Hiding removes only armour lines: both players are drawn each time, and only Alex's
        // boots appear in the first frame.
        assertEquals(List.of(
                "draw: player Bob at 0.00 64.00 2.00 skin minecraft:skins/Bob",
                "draw: player Alex at 3.00 64.00 2.00 skin minecraft:skins/Alex",
                "draw: armor gold_boots",
                "draw: player Bob at 0.00 64.00 2.00 skin minecraft:skins/Bob",
                "draw: player Alex at 3.00 64.00 2.00 skin minecraft:skins/Alex"), drawn);
    }

    @Test
    void quickToolsOpenFromServerAndRightClickAndSendRequests() {
        // Using the item on Bob sends open. After the server opens the tool, pressing 1 sends the
        // leash use by itself. Looking down and using then sends anchor.
        List<String> lines = Launcher.run(game, "join", "player Bob 0 64 2",
                "key key.use", "wait 200",
                "payload spaosi_dls:women_quick_tool_open open|" + BOB + "|Bob|8000", "hud",
                "key key.keyboard.1", "wait 400", "look 0 60", "key key.use");

        // The hud shows the target name the server sent back.
        assertTrue(lines.contains("draw: text \"по Bob\" at 144,57 #E6CABED7"), lines::toString);
        // Exact list equality also proves that nothing else went out.
        assertEquals(List.of(
                "sent spaosi_dls:women_quick_tool_request: open|" + BOB + "|Bob",
                "sent spaosi_dls:women_quick_tool_request: use|" + BOB + "|leash",
                "sent spaosi_dls:women_quick_tool_request: anchor"), sent(lines));
    }

    @Test
    void afterAnOpenNothingGoesOutWhileSneakingWithFullHandsOrOnTheGroundWithoutLeash() {
        // After one open, none of these sends anything: using or the power key while sneaking,
        // using with a stick in hand, or using with an empty hand while looking at the ground.
        List<String> lines = Launcher.run(game, "join", "player Bob 0 64 2", "key key.use", "wait 200",
                "hold key.sneak", "key key.use", "key key.spaosi_dls.power", "release key.sneak", "wait 200",
                "item stick", "key key.use", "item empty", "look 0 60", "key key.use");

        assertEquals(List.of("sent spaosi_dls:women_quick_tool_request: open|" + BOB + "|Bob"), sent(lines));
    }

    @Test
    void hdSkinIsDownloadedAndDrawnForThatPlayerFromItsNewestUrl() throws Exception {
        // The 64x64 image is the one whose hash the payload gives. Any path other than /hd.png
        // serves a 128x128 image.
        byte[] skin = png(64);
        HttpServer server = serve(skin, png(128));
        try {
            // Both payloads share this prefix and differ in the path and the hash.
            String sync = "payload spaosi_core:nameplate_sync {\"kind\":\"hd_skin\",\"uuid\":\"" + BOB + "\",\"url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort();
            // The skin moves to /hd.png while the download from /slow.png still runs.
            List<String> lines = Launcher.run(game, "join", "player Bob 0 64 2", sync + "/slow.png\"}",
                    sync + "/hd.png\",\"hash\":\"" + sha256(skin) + "\"}", "wait 1500", "world");

            // The texture id is the dashless UUID, an underscore and the first 16 hex digits of
            // the hash.
            String texture = "spaosi_dls:hd_skins/" + BOB.replace("-", "") + "_" + sha256(skin).substring(0, 16);
            assertTrue(lines.contains("event: texture " + texture + " registered 64x64"), lines::toString);
            assertTrue(lines.contains("draw: player Bob at 0.00 64.00 2.00 skin " + texture), lines::toString);
            // The older /slow.png download answers after 800 ms, within the 1500 ms wait, yet its
            // 128x128 image is never registered; the newest URL wins.
            assertFalse(lines.stream().anyMatch(line -> line.contains("registered 128x128")), lines::toString);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void hdSkinWithWrongHashOrSizeLeavesTheVanillaSkin() throws Exception {
        // /hd.png serves 64x64 and every other path 32x32.
        HttpServer server = serve(png(64), png(32));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // Bob's hash does not match the served image, and Alex's URL, /small.png, returns the
            // 32x32 image with no hash given.
            String sync = "payload spaosi_core:nameplate_sync {\"kind\":\"hd_skins\",\"skins\":[{\"uuid\":\"" + BOB + "\",\"url\":\"" + url
                    + "/hd.png\",\"hash\":\"" + "0".repeat(64) + "\"},{\"uuid\":\"" + UUID.nameUUIDFromBytes("Alex".getBytes())
                    + "\",\"url\":\"" + url + "/small.png\"}]}";
            List<String> lines = Launcher.run(game, "join", "player Bob 0 64 2", "player Alex 3 64 2", sync, "wait 1500", "world");

            // No texture is registered for either player.
            assertFalse(lines.stream().anyMatch(line -> line.contains("registered")), lines::toString);
            assertTrue(lines.contains("draw: player Bob at 0.00 64.00 2.00 skin minecraft:skins/Bob"), lines::toString);
            assertTrue(lines.contains("draw: player Alex at 3.00 64.00 2.00 skin minecraft:skins/Alex"), lines::toString);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void taskOverlayShowsCardsWithCountdown() {
        List<String> lines = Launcher.run(game, "join",
                "payload spaosi_core:nameplate_sync {\"kind\":\"task_overlay\",\"tasks\":[{\"issuer\":\"Admin\",\"title\":\"Собрать\","
                        + "\"text\":\"Принеси грибы\",\"remainingMillis\":90000,\"totalMillis\":120000}]}",
                "hud");

        assertTrue(lines.contains("draw: text \"Собрать\" at 347,15 #F5FFC8E8"), lines::toString);
        // 90000 ms is 90 s, shown as 1 minute 30 seconds.
        assertTrue(lines.contains("draw: text \"1м 30с\" at 347,35 #EBEBEBEB"), lines::toString);
        assertTrue(lines.contains("draw: text \"Принеси грибы\" at 347,46 #DCFFFFFF"), lines::toString);
    }

    @Test
    void abilityKeysSendPressHoldReleaseAndSecondary() {
        // Holding sends press on the next tick, and after 200 ms a tick sends hold. Releasing
        // sends release on the next tick, and the secondary key sends its own message.
        List<String> lines = Launcher.run(game, "join", "hold key.spaosi_dls.power", "tick", "wait 200", "tick",
                "release key.spaosi_dls.power", "tick", "key key.spaosi_dls.secondary");

        assertEquals(List.of(
                "sent spaosi_dls:homelander_key: press",
                "sent spaosi_dls:homelander_key: hold",
                "sent spaosi_dls:homelander_key: release",
                "sent spaosi_dls:homelander_key: secondary"), sent(lines));
    }

    @Test
    void sneakReleasesAHeldPowerKeyAndBlocksTheSecondary() {
        List<String> lines = Launcher.run(game, "join", "hold key.spaosi_dls.power", "tick", "hold key.sneak", "tick",
                "key key.spaosi_dls.secondary");

        // Sneaking while the power key is held sends release, and the secondary press that follows
        // sends nothing.
        assertEquals(List.of("sent spaosi_dls:homelander_key: press", "sent spaosi_dls:homelander_key: release"), sent(lines));
    }

    /** Serves hd at /hd.png and other at any other path; /slow.png answers after 800 ms. */
    private static HttpServer serve(byte[] hd, byte[] other) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The 800 ms pause keeps this download running after the newer URL arrives.
            if (exchange.getRequestURI().getPath().equals("/slow.png")) LockSupport.parkNanos(800_000_000L);
            // Any path but /hd.png, including /slow.png and /small.png, gets the second image.
            byte[] body = exchange.getRequestURI().getPath().equals("/hd.png") ? hd : other;
            // The length is known ahead, so the body goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new ARGB image starts with all pixels zero, so the PNG differs only by its size.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() writes lowercase hex, which gives 64 characters for SHA-256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
