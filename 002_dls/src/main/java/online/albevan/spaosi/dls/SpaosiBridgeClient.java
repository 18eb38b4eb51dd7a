/*
 * Wires the client side of a server bridge: register() declares five server-to-client and five
 * client-to-server payload types, then installs receivers that hand each payload to the client
 * thread through execute() before touching UI or effect state. Moss and mushroom payloads arrive
 * as pipe-separated strings; handleMossSync and handleMushroomSync split them, parse fields with
 * fallback defaults, clamp them and drive the effect classes. tick() is meant to run every client
 * tick, and while connected it resends a JSON bridge hello and a recipe hello once every 21 calls.
 * debugLines() gathers the hello counters plus state from the nameplate, territory, vote-zone,
 * barrier and portal classes, and sendDebugToChat prints them.
 */
package online.albevan.spaosi.dls;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgeClient {
    /**
     * Sent as the numeric "protocol" field of the hello JSON and shown in the first debug line.
     */
    public static final int BRIDGE_PROTOCOL = 2;
    public static final String MOD_VERSION = "1.0.43";
    /**
     * Advertised to the server in the "nameplate" field of the hello JSON.
     */
    public static final String NAMEPLATE_PROTOCOL = "client-nameplate-v16";
    /**
     * Counts down by one per connected tick; a hello is sent only on the tick it is already zero,
     * after which it is set back to 20.
     */
    private static int helloCooldown;
    /**
     * Stays zero until the first hello send that does not throw, and debugLines reports that state
     * as an age of -1.
     */
    private static long lastHelloSentAtMillis;
    private static int helloSendCount;

    private SpaosiBridgeClient() {
    }

    /**
     * Payload types are registered before the receivers that use them are installed. Each receiver
     * defers its work with client.execute, so UI and effect state are only changed on the client
     * thread rather than the networking thread.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.DialogOpenPayload.ID, SpaosiBridgePayloads.DialogOpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.NameplateSyncPayload.ID, SpaosiBridgePayloads.NameplateSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.MossSyncPayload.ID, SpaosiBridgePayloads.MossSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.MushroomSyncPayload.ID, SpaosiBridgePayloads.MushroomSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.RecipeOpenPayload.ID, SpaosiBridgePayloads.RecipeOpenPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.DialogResponsePayload.ID, SpaosiBridgePayloads.DialogResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.BridgeHelloPayload.ID, SpaosiBridgePayloads.BridgeHelloPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.MossPullPayload.ID, SpaosiBridgePayloads.MossPullPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.RecipeHelloPayload.ID, SpaosiBridgePayloads.RecipeHelloPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.AnimalInputPayload.ID, SpaosiBridgePayloads.AnimalInputPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.DialogOpenPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                // Dialog JSON goes to the passport overlay first, and the general bridge screen
                // opens only if that overlay returns false.
                if (!SpaosiPassportOverlay.open(payload.json()))
                    SpaosiBridgeScreen.open(payload.json());
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.NameplateSyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            // The nameplate channel carries several JSON sync types; the first handler that accepts it wins.
            client.execute(() -> {
                if (SpaosiAnimalPossessionClient.updateIfSync(payload.json())) return;
                if (SpaosiRatingOverlay.updateIfRatingOverlay(payload.json())) return;
                if (SpaosiVoteZoneState.updateIfVoteZone(payload.json())) return;
                if (SpaosiPortalVisualState.updateIfPortalVisuals(payload.json())) return;
                if (SpaosiEdgeBarrierState.updateIfEdgeBarrier(payload.json())) return;
                // Territory is the last typed check; JSON that no earlier handler claims is
                // treated as nameplate data.
                if (!SpaosiTerritoryState.updateIfTerritory(payload.json())) SpaosiNameplateState.update(payload.json());
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.MossSyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> handleMossSync(payload.data()));
        });
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.MushroomSyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> handleMushroomSync(payload.data()));
        });
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.RecipeOpenPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> SpaosiRecipeScreen.open(payload.data()));
        });
    }

    private static void handleMossSync(String data) {
        // Null and blank messages are ignored, and so are messages whose first token or field
        // count matches no branch below.
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) {
            MossWhisperEffect.stop();
            return;
        }
        // A limit of -1 keeps trailing empty fields, so "smoke|2|" still yields three parts and
        // passes the length check below.
        String[] parts = data.split("\\|", -1);
        // Example: "worldsmoke|1.5|64|-3|90|10|5|1|0" gives position (1.5, 64, -3), yaw 90, pitch
        // 10, power 3 (clamped from 5), release true and badTrip false. Unparsable coordinates and
        // angles fall back to 0, and unparsable power falls back to 1.
        if (parts.length >= 9 && parts[0].equalsIgnoreCase("worldsmoke")) {
            double x = parseDouble(parts[1], 0.0);
            double y = parseDouble(parts[2], 0.0);
            double z = parseDouble(parts[3], 0.0);
            float yaw = parseFloat(parts[4], 0F);
            float pitch = parseFloat(parts[5], 0F);
            int power = Math.max(1, Math.min(3, parseInt(parts[6], 1)));
            // A flag is true for "1" or any casing of "true"; anything else, including an empty
            // field, is false.
            boolean release = parts[7].equals("1") || parts[7].equalsIgnoreCase("true");
            boolean badTrip = parts[8].equals("1") || parts[8].equalsIgnoreCase("true");
            MossWhisperEffect.remoteWorldSmoke(x, y, z, yaw, pitch, power, release, badTrip);
        } else if (parts.length >= 3 && parts[0].equalsIgnoreCase("smoke")) {
            int doseLevel = Math.max(1, Math.min(3, parseInt(parts[1], 1)));
            boolean badTrip = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            MossWhisperEffect.localSmoke(doseLevel, badTrip);
        } else if (parts.length >= 4 && parts[0].equalsIgnoreCase("start")) {
            // Duration falls back to 100 ticks when unparsable and is passed on without clamping,
            // unlike the dose level.
            int durationTicks = parseInt(parts[1], 100);
            boolean badTrip = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            int doseLevel = Math.max(1, Math.min(3, parseInt(parts[3], 1)));
            MossWhisperEffect.syncFromServer(durationTicks, mossIntensity(doseLevel, badTrip), badTrip, doseLevel);
        }
    }

    /**
     * Uses the same framing as the moss sync: "stop" ends the haze, and any other message is split
     * on pipes and routed by its first token. Stage is clamped to 0..3, but its fallback is 3 for
     * panic and 0 for start.
     */
    private static void handleMushroomSync(String data) {
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) {
            MushroomHazeEffect.stop();
            return;
        }
        String[] parts = data.split("\\|", -1);
        if (parts.length >= 4 && parts[0].equalsIgnoreCase("panic")) {
            // Example: "panic|x|9|true" yields a duration of 60 (fallback), stage 3 (clamped from
            // 9) and badTrip true.
            int durationTicks = parseInt(parts[1], 60);
            int stage = Math.max(0, Math.min(3, parseInt(parts[2], 3)));
            boolean badTrip = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            MushroomHazeEffect.clientPanic(durationTicks, stage, badTrip);
        } else if (parts.length >= 5 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 160);
            int stage = Math.max(0, Math.min(3, parseInt(parts[2], 0)));
            boolean badTrip = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            boolean withdrawal = parts[4].equals("1") || parts[4].equalsIgnoreCase("true");
            MushroomHazeEffect.syncFromServer(durationTicks, stage, badTrip, withdrawal);
        }
    }


    /**
     * Power is clamped to 1..3 and held seconds to 1..30 before the message is encoded as
     * "type|power|held", so type smoke, power 0 and held 45 send "smoke|1|30". A send failure is
     * swallowed, so the caller gets no signal.
     */
    public static void sendMossPull(String type, int power, int heldSeconds) {
        if (type == null || type.isBlank()) return;
        int safePower = Math.max(1, Math.min(3, power));
        int safeHeld = Math.max(1, Math.min(30, heldSeconds));
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.MossPullPayload(type + "|" + safePower + "|" + safeHeld));
        } catch (Exception ignored) {
        }
    }

    /**
     * Intensity starts at 0.42, or 0.58 on a bad trip, and adds 0.08 for each dose level above 1,
     * capped at 0.75. Dose 3 on a bad trip gives 0.58 + 0.16 = 0.74, and dose 3 otherwise gives
     * 0.58.
     */
    private static float mossIntensity(int doseLevel, boolean badTrip) {
        float base = badTrip ? 0.58F : 0.42F;
        return Math.min(0.75F, base + Math.max(0, (doseLevel - 1)) * 0.08F);
    }

    /**
     * Any parse failure, including a null value, returns the fallback instead of throwing, so
     * malformed server fields fall back to defaults.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Without a client, a local player or a network handler, the cooldown is reset so that the
     * next connected tick sends a hello immediately.
     */
    public static void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            helloCooldown = 0;
            return;
        }
        if (helloCooldown > 0) {
            helloCooldown--;
            return;
        }
        helloCooldown = 20;
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.BridgeHelloPayload(helloPayload()));
            // Only a send that does not throw updates the timestamp and the count shown in the
            // debug output.
            lastHelloSentAtMillis = System.currentTimeMillis();
            helloSendCount++;
        } catch (Exception ignored) {
        }
        // The recipe hello is sent in its own try block, so a failed bridge hello does not prevent
        // it.
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.RecipeHelloPayload(MOD_VERSION));
        } catch (Exception ignored) {
        }
    }

    /**
     * The JSON is built by concatenation and stays well formed only while MOD_VERSION and
     * NAMEPLATE_PROTOCOL contain no quotes or backslashes.
     */
    private static String helloPayload() {
        return "{\"protocol\":" + BRIDGE_PROTOCOL + ",\"version\":\"" + MOD_VERSION + "\",\"mod\":\"spaosi_dls\",\"nameplate\":\"" + NAMEPLATE_PROTOCOL + "\"}";
    }

    public static List<String> debugLines() {
        long now = System.currentTimeMillis();
        long helloAge = lastHelloSentAtMillis <= 0L ? -1L : now - lastHelloSentAtMillis;
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        lines.add("Spaosi DLS " + MOD_VERSION + " protocol=" + BRIDGE_PROTOCOL);
        lines.add("helloSent=" + helloSendCount + " helloAgeMs=" + helloAge);
        lines.add("nameplateEntries=" + SpaosiNameplateState.nameplateCount() + " lastCount=" + SpaosiNameplateState.lastNameplateCount() + " lastSyncAgeMs=" + SpaosiNameplateState.lastNameplateSyncAgeMillis());
        lines.add("rendererActive=" + SpaosiNameplateState.rendererActive() + " rendererAgeMs=" + SpaosiNameplateState.lastRendererAgeMillis() + " frames=" + SpaosiNameplateState.rendererFrames());
        lines.add(SpaosiNameplateState.payloadDebugLine());
        lines.add(SpaosiNameplateState.updateDebugLine());
        lines.add(SpaosiNameplateState.rendererLookupDebugLine());
        lines.addAll(nearestPlayerDebugLines());
        lines.add("firstEntries:");
        for (String entryLine : SpaosiNameplateState.firstEntryDebugLines(5)) lines.add(entryLine);
        lines.add(SpaosiTerritoryState.debugLine());
        lines.add(SpaosiTerritoryRenderer.debugLine());
        lines.add(SpaosiVoteZoneState.debugLine());
        lines.add(SpaosiEdgeBarrierState.debugLine());
        lines.add(SpaosiPortalVisualState.debugLine());
        lines.add("lastNameplateError=" + SpaosiNameplateState.lastError());
        return lines;
    }

    /**
     * Lists up to three other players in the client world, sorted by method_5858 distance to the
     * local player. For each one it shows whether a nameplate entry exists by UUID and by rendered
     * name, and prints the name entry separately only when it is a different object from the UUID
     * entry.
     */
    private static java.util.List<String> nearestPlayerDebugLines() {
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            lines.add("nearest=client/world/player missing");
            return lines;
        }
        java.util.List<class_742> players = new java.util.ArrayList<>();
        for (class_742 player : client.field_1687.method_18456()) {
            // The local player is excluded by comparing method_5667 values.
            if (player == null || player.method_5667().equals(client.field_1724.method_5667())) continue;
            players.add(player);
        }
        players.sort(java.util.Comparator.comparingDouble(player -> player.method_5858(client.field_1724)));
        lines.add("clientWorldPlayers=" + client.field_1687.method_18456().size() + " nearestCount=" + players.size());
        int limit = Math.min(3, players.size());
        for (int i = 0; i < limit; i++) {
            class_742 player = players.get(i);
            String renderName = player.method_5477() == null ? "" : player.method_5477().getString();
            var byUuid = SpaosiNameplateState.nameplate(player.method_5667());
            var byName = SpaosiNameplateState.nameplateByName(renderName);
            lines.add("nearest#" + (i + 1) + " name='" + renderName + "' uuid=" + player.method_5667() + " dist2=" + Math.round(player.method_5858(client.field_1724)) + " entryByUuid=" + (byUuid != null) + " entryByName=" + (byName != null));
            if (byUuid != null) lines.add("uuidEntry " + SpaosiNameplateState.entryDebug(byUuid));
            if (byName != null && byName != byUuid) lines.add("nameEntry " + SpaosiNameplateState.entryDebug(byName));
        }
        if (limit == 0) lines.add("nearest=none");
        return lines;
    }

    /**
     * Each debug line becomes its own chat message with a formatting prefix, and nothing is sent
     * when there is no local player.
     */
    public static void sendDebugToChat() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        for (String line : debugLines()) {
            client.field_1724.method_7353(class_2561.method_43470("§d" + line), false);
        }
    }

    /**
     * If the send throws, the exception does not propagate: the player gets a chat notice and the
     * response is dropped.
     */
    public static void sendResponse(String json) {
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.DialogResponsePayload(json));
        } catch (Exception ignored) {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_43470("§cSpaosi UI bridge: ответ не отправлен."), false);
        }
    }
}
