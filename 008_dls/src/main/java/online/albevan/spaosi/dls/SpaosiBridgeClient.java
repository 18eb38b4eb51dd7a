/*
 * Connects the client to the server's bridge channels: register declares every custom payload type
 * in both directions and binds receivers that route incoming strings to overlays, screens, effect
 * classes and state holders. Incoming moss and mushroom messages are pipe-separated commands
 * parsed here with clamped numbers and fallback defaults. Outgoing messages come from
 * sendMossPull, sendResponse and tick, which must be called repeatedly while connected to resend a
 * JSON hello and a recipe hello. debugLines gathers diagnostic text from this class and the state
 * holders, and sendDebugToChat prints it locally.
 */
package online.albevan.spaosi.dls;

import java.util.ArrayList;
import java.util.Comparator;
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
     * These three constants go into the JSON hello; MOD_VERSION is also the whole recipe hello and
     * part of the first debug line.
     */
    public static final int BRIDGE_PROTOCOL = 3;
    public static final String MOD_VERSION = "1.0.47";
    public static final String NAMEPLATE_PROTOCOL = "client-nameplate-v16";
    /**
     * Counts down by one per tick call; while it is above zero no hello is sent.
     */
    private static int helloCooldown = 0;
    private static long lastHelloSentAtMillis = 0L;
    private static int helloSendCount = 0;

    private SpaosiBridgeClient() {
    }

    public static void register() {
        // Types are registered before the receivers below bind to their IDs, and the C2S types
        // before any send in this class encodes them.
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.DialogOpenPayload.ID, SpaosiBridgePayloads.DialogOpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.NameplateSyncPayload.ID, SpaosiBridgePayloads.NameplateSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.ArmorVisibilitySyncPayload.ID, SpaosiBridgePayloads.ArmorVisibilitySyncPayload.CODEC);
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
                // The passport overlay gets the JSON first; only when open returns false does the
                // generic bridge screen open it.
                if (!SpaosiPassportOverlay.open(payload.json())) {
                    SpaosiBridgeScreen.open(payload.json());
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.ArmorVisibilitySyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> SpaosiArmorVisibilityState.update(payload.json()));
        });
        // One payload type carries several kinds of JSON; each updateIf method returns true when
        // it claims the message, so the first match wins and the order of the checks sets
        // priority. A message no handler claims goes to SpaosiNameplateState.update.
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.NameplateSyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                if (SpaosiAnimalPossessionClient.updateIfSync(payload.json())) return;
                if (SpaosiRatingOverlay.updateIfRatingOverlay(payload.json())) return;
                if (SpaosiVoteOverlay.updateIfVoteOverlay(payload.json())) return;
                if (SpaosiVoteZoneState.updateIfVoteZone(payload.json())) return;
                if (SpaosiPortalVisualState.updateIfPortalVisuals(payload.json())) return;
                if (SpaosiEdgeBarrierState.updateIfEdgeBarrier(payload.json())) return;
                if (SpaosiHdSkinState.updateIfHdSkin(payload.json())) return;
                if (!SpaosiTerritoryState.updateIfTerritory(payload.json())) {
                    SpaosiNameplateState.update(payload.json());
                }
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

    /**
     * Accepts "stop", "worldsmoke|x|y|z|yaw|pitch|power|release|badTrip", "smoke|dose|badTrip" or
     * "start|durationTicks|badTrip|dose", with the keyword case-insensitive; any other keyword or
     * too few fields is ignored.
     */
    private static void handleMossSync(String data) {
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) {
            MossWhisperEffect.stop();
            return;
        }
        // The -1 limit keeps trailing empty fields, so "smoke|2|" gives three parts with an empty
        // badTrip flag, read as false instead of failing the length check.
        String[] parts = data.split("\\|", -1);
        if (parts.length >= 9 && parts[0].equalsIgnoreCase("worldsmoke")) {
            // Unparsable coordinates and angles fall back to zero rather than dropping the
            // message.
            double x = parseDouble(parts[1], 0.0D);
            double y = parseDouble(parts[2], 0.0D);
            double z = parseDouble(parts[3], 0.0D);
            float yaw = parseFloat(parts[4], 0.0F);
            float pitch = parseFloat(parts[5], 0.0F);
            // Power is clamped to 1..3: "7" becomes 3, and unparsable text takes the fallback 1.
            int power = Math.max(1, Math.min(3, parseInt(parts[6], 1)));
            // A flag is true only for "1" or a case-insensitive "true"; any other text, including
            // empty, is false.
            boolean release = parts[7].equals("1") || parts[7].equalsIgnoreCase("true");
            boolean badTrip = parts[8].equals("1") || parts[8].equalsIgnoreCase("true");
            MossWhisperEffect.remoteWorldSmoke(x, y, z, yaw, pitch, power, release, badTrip);
            return;
        }
        if (parts.length >= 3 && parts[0].equalsIgnoreCase("smoke")) {
            int doseLevel = Math.max(1, Math.min(3, parseInt(parts[1], 1)));
            boolean badTrip = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            MossWhisperEffect.localSmoke(doseLevel, badTrip);
            return;
        }
        // Unlike the smoke commands, the duration is passed without clamping, and intensity is
        // derived from the clamped dose by mossIntensity.
        if (parts.length >= 4 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 100);
            boolean badTrip = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            int doseLevel = Math.max(1, Math.min(3, parseInt(parts[3], 1)));
            MossWhisperEffect.syncFromServer(durationTicks, mossIntensity(doseLevel, badTrip), badTrip, doseLevel);
        }
    }


    /**
     * Accepts "stop", "panic|durationTicks|stage|badTrip" or
     * "start|durationTicks|stage|badTrip|withdrawal"; unknown keywords or short messages do
     * nothing.
     */
    private static void handleMushroomSync(String data) {
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) {
            MushroomHazeEffect.stop();
            return;
        }
        String[] parts = data.split("\\|", -1);
        if (parts.length >= 4 && parts[0].equalsIgnoreCase("panic")) {
            int durationTicks = parseInt(parts[1], 60);
            // Stage is clamped to 0..3; when the field doesn't parse, panic defaults it to 3 and
            // start to 0.
            int stage = Math.max(0, Math.min(3, parseInt(parts[2], 3)));
            boolean badTrip = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            MushroomHazeEffect.clientPanic(durationTicks, stage, badTrip);
            return;
        }
        if (parts.length >= 5 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 160);
            int stage = Math.max(0, Math.min(3, parseInt(parts[2], 0)));
            boolean badTrip = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            boolean withdrawal = parts[4].equals("1") || parts[4].equalsIgnoreCase("true");
            MushroomHazeEffect.syncFromServer(durationTicks, stage, badTrip, withdrawal);
        }
    }

    /**
     * Builds "type|power|held" with power clamped to 1..3 and seconds to 1..30, so
     * sendMossPull("x", 5, 0) sends "x|3|1"; a null or blank type sends nothing.
     */
    public static void sendMossPull(String type, int power, int heldSeconds) {
        if (type == null || type.isBlank()) return;
        int safePower = Math.max(1, Math.min(3, power));
        int safeHeld = Math.max(1, Math.min(30, heldSeconds));
        try {
            // A failed send is dropped silently with no retry or message.
            ClientPlayNetworking.send(new SpaosiBridgePayloads.MossPullPayload(type + "|" + safePower + "|" + safeHeld));
        } catch (Exception ignored) {
        }
    }

    /**
     * Base 0.42, or 0.58 on a bad trip, plus 0.08 per dose level above 1, capped at 0.75: dose 3
     * gives 0.58, or 0.74 on a bad trip.
     */
    private static float mossIntensity(int doseLevel, boolean badTrip) {
        float base = badTrip ? 0.58F : 0.42F;
        return Math.min(0.75F, base + Math.max(0, doseLevel - 1) * 0.08F);
    }

    /**
     * Any failure gives fallback, including null, empty, decimal text such as "2.5" or text with
     * spaces.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }


    /**
     * Double.parseDouble trims surrounding whitespace, unlike Integer.parseInt; null or
     * non-numeric text still gives fallback.
     */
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

    public static void tick(class_310 client) {
        // Without field_1724 or method_1562 the countdown resets to zero, so the first call after
        // they appear sends a hello at once.
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            helloCooldown = 0;
            return;
        }
        if (helloCooldown > 0) {
            helloCooldown--;
            return;
        }
        // Sending resets the countdown to 20, so while connected a hello goes out on one call in
        // every 21.
        helloCooldown = 20;
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.BridgeHelloPayload(helloPayload()));
            // Time and count change only when the first send succeeds; the recipe hello below is
            // tried either way.
            lastHelloSentAtMillis = System.currentTimeMillis();
            helloSendCount++;
        } catch (Exception ignored) {
        }
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.RecipeHelloPayload(MOD_VERSION));
        } catch (Exception ignored) {
        }
    }

    /**
     * With the current constants this gives
     * {"protocol":3,"version":"1.0.47","mod":"spaosi_dls","nameplate":"client-nameplate-v16"};
     * values are concatenated without JSON escaping.
     */
    private static String helloPayload() {
        return "{\"protocol\":" + BRIDGE_PROTOCOL + ",\"version\":\"" + MOD_VERSION + "\",\"mod\":\"spaosi_dls\",\"nameplate\":\"" + NAMEPLATE_PROTOCOL + "\"}";
    }

    /**
     * The order of lines is fixed: version, hello stats, nameplate and renderer state, nearest
     * players, first five nameplate entries, then one line per state holder, ending with the last
     * nameplate error.
     */
    public static List<String> debugLines() {
        long now = System.currentTimeMillis();
        // An age of -1 means no hello has been sent successfully.
        long helloAge = lastHelloSentAtMillis <= 0L ? -1L : now - lastHelloSentAtMillis;
        ArrayList<String> lines = new ArrayList<>();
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
        lines.add(SpaosiHdSkinState.debugLine());
        lines.add(SpaosiArmorVisibilityState.debugLine());
        lines.add("lastNameplateError=" + SpaosiNameplateState.lastError());
        return lines;
    }



    /**
     * Lists up to three other players sorted by method_5858 to field_1724 and shows whether each
     * has a nameplate entry by UUID and by display name.
     */
    private static List<String> nearestPlayerDebugLines() {
        ArrayList<String> lines = new ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            lines.add("nearest=client/world/player missing");
            return lines;
        }
        java.util.ArrayList<class_742> players = new java.util.ArrayList<>();
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == null) continue;
            // The local player is excluded by matching UUIDs.
            if (player.method_5667().equals(client.field_1724.method_5667())) continue;
            players.add(player);
        }
        players.sort(java.util.Comparator.comparingDouble(player -> player.method_5858(client.field_1724)));
        lines.add("clientWorldPlayers=" + client.field_1687.method_18456().size() + " nearestCount=" + players.size());
        // The counts line is added before this loop, so it appears even when no other player is
        // present.
        int limit = Math.min(3, players.size());
        for (int i = 0; i < limit; i++) {
            class_742 player = players.get(i);
            String renderName = player.method_5477() == null ? "" : player.method_5477().getString();
            SpaosiNameplateState.NameplateEntry byUuid = SpaosiNameplateState.nameplate(player.method_5667());
            SpaosiNameplateState.NameplateEntry byName = SpaosiNameplateState.nameplateByName(renderName);
            lines.add("nearest#" + (i + 1)
                    + " name='" + renderName + "'"
                    + " uuid=" + player.method_5667()
                    + " dist2=" + Math.round(player.method_5858(client.field_1724))
                    + " entryByUuid=" + (byUuid != null)
                    + " entryByName=" + (byName != null));
            if (byUuid != null) lines.add("uuidEntry " + SpaosiNameplateState.entryDebug(byUuid));
            // Reference comparison prints the name-matched entry only when it is a different
            // object from the UUID match, avoiding a duplicate line.
            if (byName != null && byName != byUuid) lines.add("nameEntry " + SpaosiNameplateState.entryDebug(byName));
        }
        // With zero other players the loop is skipped and this single marker line is added.
        if (limit == 0) lines.add("nearest=none");
        return lines;
    }

    public static void sendDebugToChat() {
        class_310 client = class_310.method_1551();
        // Without a field_1724 nothing is printed, since lines go to it through method_7353.
        if (client == null || client.field_1724 == null) return;
        for (String line : debugLines()) {
            client.field_1724.method_7353(class_2561.method_43470("§d" + line), false);
        }
    }

    public static void sendResponse(String json) {
        try {
            // The JSON is sent as given; if sending throws, a local chat message is shown instead
            // and the response is not retried.
            ClientPlayNetworking.send(new SpaosiBridgePayloads.DialogResponsePayload(json));
        } catch (Exception ignored) {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470("§cSpaosi UI bridge: ответ не отправлен."), false);
        }
    }
}
