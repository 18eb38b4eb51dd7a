/*
 * Connects the client to a server-side bridge: register() declares every payload type and attaches
 * receivers that hand incoming data to overlays, screens and effect classes on the client via
 * execute. Moss and mushroom payloads arrive as pipe-delimited commands that are parsed here with
 * lenient number parsing and clamped ranges. tick() sends hello handshakes on a cooldown, and the
 * counters it updates are shared with debugLines(), which combines them with state from the
 * nameplate, territory and other classes into diagnostic text that sendDebugToChat() prints.
 * Outgoing moss pulls and dialog responses go through the same networking API, and send failures
 * are swallowed.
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
     * These three constants are embedded in the hello JSON and the debug header; MOD_VERSION is
     * also sent alone as the recipe hello.
     */
    public static final int BRIDGE_PROTOCOL = 4;
    public static final String MOD_VERSION = "1.0.49";
    public static final String NAMEPLATE_PROTOCOL = "client-nameplate-v16";

    /**
     * Counts down once per tick() call and is reset to 0 while no player or connection exists, so
     * a hello goes out on the first tick after one appears.
     */
    private static int helloCooldown = 0;
    /**
     * Written only by a bridge hello send that did not throw; 0 means none yet, which debugLines()
     * reports as age -1.
     */
    private static long lastHelloSentAtMillis = 0L;
    private static int helloSendCount = 0;

    private SpaosiBridgeClient() {}

    /**
     * The payload types are registered before the receivers that consume them. Each receiver
     * passes its work to context.client().execute rather than calling the handlers directly.
     */
    public static void register() {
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

        // The passport overlay gets the dialog JSON first; only when its open() returns false does
        // the generic bridge screen open with the same JSON.
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.DialogOpenPayload.ID, (payload, context) -> context.client().execute(() -> { if (!SpaosiPassportOverlay.open(payload.json())) SpaosiBridgeScreen.open(payload.json()); }));
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.ArmorVisibilitySyncPayload.ID, (payload, context) -> context.client().execute(() -> SpaosiArmorVisibilityState.update(payload.json())));
        // Several sync kinds share this channel; the first handler that accepts the payload consumes it.
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.NameplateSyncPayload.ID, (payload, context) -> context.client().execute(() -> {
            // Nameplate update is the fallback for any JSON that no checker claims, so a new sync
            // kind must be added to this chain and its checker must return false for the other
            // kinds' JSON.
            if (!SpaosiAnimalPossessionClient.updateIfSync(payload.json())
                    && !SpaosiRatingOverlay.updateIfRatingOverlay(payload.json())
                    && !SpaosiVoteOverlay.updateIfVoteOverlay(payload.json())
                    && !SpaosiVoteZoneState.updateIfVoteZone(payload.json())
                    && !SpaosiPortalVisualState.updateIfPortalVisuals(payload.json())
                    && !SpaosiEdgeBarrierState.updateIfEdgeBarrier(payload.json())
                    && !SpaosiHdSkinState.updateIfHdSkin(payload.json())
                    && !SpaosiTerritoryState.updateIfTerritory(payload.json())) {
                SpaosiNameplateState.update(payload.json());
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.MossSyncPayload.ID, (payload, context) -> context.client().execute(() -> handleMossSync(payload.data())));
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.MushroomSyncPayload.ID, (payload, context) -> context.client().execute(() -> handleMushroomSync(payload.data())));
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.RecipeOpenPayload.ID, (payload, context) -> context.client().execute(() -> SpaosiRecipeScreen.open(payload.data())));
    }

    /**
     * Split with limit -1 keeps trailing empty fields, so "smoke|2|" still has 3 parts and its
     * empty flag reads as false. Verbs match case-insensitively; unknown verbs or too few fields
     * are ignored without any effect. Dose is clamped to 1..3, e.g. "smoke|7|1" gives dose 3 with
     * badTrip true.
     */
    private static void handleMossSync(String data) {
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) { MossWhisperEffect.stop(); return; }
        String[] parts = data.split("\\|", -1);
        if (parts.length >= 9 && parts[0].equalsIgnoreCase("worldsmoke")) {
            // Fields 1-3 are doubles and 4-5 floats, each falling back to 0 if unparseable; field
            // 6 is a dose clamped to 1..3, and fields 7-8 are "1"/"true" flags.
            MossWhisperEffect.remoteWorldSmoke(parseDouble(parts[1], 0), parseDouble(parts[2], 0), parseDouble(parts[3], 0), parseFloat(parts[4], 0), parseFloat(parts[5], 0), Math.max(1, Math.min(3, parseInt(parts[6], 1))), parts[7].equals("1") || parts[7].equalsIgnoreCase("true"), parts[8].equals("1") || parts[8].equalsIgnoreCase("true"));
            return;
        }
        if (parts.length >= 3 && parts[0].equalsIgnoreCase("smoke")) {
            int doseLevel = Math.max(1, Math.min(3, parseInt(parts[1], 1)));
            boolean badTrip = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            MossWhisperEffect.localSmoke(doseLevel, badTrip);
            return;
        }
        // An unparseable duration becomes 100 ticks; intensity is not sent but derived from dose
        // and badTrip.
        if (parts.length >= 4 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 100);
            boolean badTrip = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            int doseLevel = Math.max(1, Math.min(3, parseInt(parts[3], 1)));
            MossWhisperEffect.syncFromServer(durationTicks, mossIntensity(doseLevel, badTrip), badTrip, doseLevel);
        }
    }

    /**
     * Same pipe format as moss. "panic" needs 4 fields, with duration defaulting to 60 and stage
     * to 3, clamped to 0..3. "start" needs 5, with duration defaulting to 160 and stage to 0.
     */
    private static void handleMushroomSync(String data) {
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) { MushroomHazeEffect.stop(); return; }
        String[] parts = data.split("\\|", -1);
        if (parts.length >= 4 && parts[0].equalsIgnoreCase("panic")) {
            MushroomHazeEffect.clientPanic(parseInt(parts[1], 60), Math.max(0, Math.min(3, parseInt(parts[2], 3))), parts[3].equals("1") || parts[3].equalsIgnoreCase("true"));
        } else if (parts.length >= 5 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 160);
            int stage = Math.max(0, Math.min(3, parseInt(parts[2], 0)));
            boolean badTrip = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            boolean withdrawal = parts[4].equals("1") || parts[4].equalsIgnoreCase("true");
            MushroomHazeEffect.syncFromServer(durationTicks, stage, badTrip, withdrawal);
        }
    }

    /**
     * Power is clamped to 1..3 and held seconds to 1..30 before joining with pipes, e.g. ("x", 5,
     * 0) sends "x|3|1". The type is sent unchanged, a blank type sends nothing, and send errors
     * are ignored.
     */
    public static void sendMossPull(String type, int power, int heldSeconds) {
        if (type == null || type.isBlank()) return;
        int safePower = Math.max(1, Math.min(3, power));
        int safeHeld = Math.max(1, Math.min(30, heldSeconds));
        try { ClientPlayNetworking.send(new SpaosiBridgePayloads.MossPullPayload(type + "|" + safePower + "|" + safeHeld)); } catch (Exception ignored) { }
    }

    /**
     * Starts at 0.42, or 0.58 for a bad trip, and adds 0.08 per dose level above 1, capped at
     * 0.75. Dose 3 with a bad trip gives 0.58 + 0.16 = 0.74.
     */
    private static float mossIntensity(int doseLevel, boolean badTrip) {
        float base = badTrip ? 0.58F : 0.42F;
        return Math.min(0.75F, base + Math.max(0, doseLevel - 1) * 0.08F);
    }

    /**
     * Any exception, including one from null or malformed input, yields the fallback, so callers
     * never see a parse error.
     */
    private static int parseInt(String value, int fallback) { try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; } }
    private static double parseDouble(String value, double fallback) { try { return Double.parseDouble(value); } catch (Exception ignored) { return fallback; } }
    private static float parseFloat(String value, float fallback) { try { return Float.parseFloat(value); } catch (Exception ignored) { return fallback; } }

    /**
     * After a send, the cooldown is 20, so the next 20 calls only decrement it and the 22nd sends
     * again, giving one hello per 21 calls. The two sends have separate try blocks, so a failing
     * bridge hello does not block the recipe hello.
     */
    public static void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) { helloCooldown = 0; return; }
        if (helloCooldown > 0) { helloCooldown--; return; }
        helloCooldown = 20;
        try { ClientPlayNetworking.send(new SpaosiBridgePayloads.BridgeHelloPayload(helloPayload())); lastHelloSentAtMillis = System.currentTimeMillis(); helloSendCount++; } catch (Exception ignored) { }
        try { ClientPlayNetworking.send(new SpaosiBridgePayloads.RecipeHelloPayload(MOD_VERSION)); } catch (Exception ignored) { }
    }

    /**
     * Built by plain concatenation; the constants contain no quotes or backslashes, so the result
     * is valid JSON without escaping.
     */
    private static String helloPayload() { return "{\"protocol\":" + BRIDGE_PROTOCOL + ",\"version\":\"" + MOD_VERSION + "\",\"mod\":\"spaosi_dls\",\"nameplate\":\"" + NAMEPLATE_PROTOCOL + "\"}"; }

    /**
     * A hello age of -1 means no hello has been sent. The nearest-player and first-entry sections
     * are inserted between the nameplate lines and the per-state debug lines.
     */
    public static List<String> debugLines() {
        long now = System.currentTimeMillis();
        long helloAge = lastHelloSentAtMillis <= 0L ? -1L : now - lastHelloSentAtMillis;
        List<String> lines = new ArrayList<>();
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
     * Lists other players in client.field_1687, skipping the local one by comparing method_5667
     * values. It sorts them by method_5858 against the local player, printed as dist2, and reports
     * the first three.
     */
    private static List<String> nearestPlayerDebugLines() {
        List<String> lines = new ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            lines.add("nearest=client/world/player missing");
            return lines;
        }
        List<class_742> nearest = new ArrayList<>();
        for (class_742 player : client.field_1687.method_18456()) {
            if (player == null || player.method_5667().equals(client.field_1724.method_5667())) continue;
            nearest.add(player);
        }
        nearest.sort(Comparator.comparingDouble(player -> player.method_5858(client.field_1724)));
        lines.add("clientWorldPlayers=" + client.field_1687.method_18456().size() + " nearestCount=" + nearest.size());
        int limit = Math.min(3, nearest.size());
        for (int i = 0; i < limit; i++) {
            class_742 player = nearest.get(i);
            String renderName = player.method_5477() == null ? "" : player.method_5477().getString();
            // Both lookups are shown so that an entry found only by UUID or only by display name
            // stands out.
            SpaosiNameplateState.NameplateEntry byUuid = SpaosiNameplateState.nameplate(player.method_5667());
            SpaosiNameplateState.NameplateEntry byName = SpaosiNameplateState.nameplateByName(renderName);
            lines.add("nearest#" + (i + 1) + " name='" + renderName + "' uuid=" + player.method_5667() + " dist2=" + Math.round(player.method_5858(client.field_1724)) + " entryByUuid=" + (byUuid != null) + " entryByName=" + (byName != null));
            if (byUuid != null) lines.add("uuidEntry " + SpaosiNameplateState.entryDebug(byUuid));
            // Printed only when the name lookup returns a different object, so an entry matched
            // both ways appears once.
            if (byName != null && byName != byUuid) lines.add("nameEntry " + SpaosiNameplateState.entryDebug(byName));
        }
        if (limit == 0) lines.add("nearest=none");
        return lines;
    }

    public static void sendDebugToChat() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        // Each line gets the "§d" formatting prefix; nothing is printed when no player exists.
        for (String line : debugLines()) client.field_1724.method_7353(class_2561.method_43470("§d" + line), false);
    }

    /**
     * The JSON is sent as given; if sending throws, a fixed chat notice is shown, but only when a
     * player is present.
     */
    public static void sendResponse(String json) { try { ClientPlayNetworking.send(new SpaosiBridgePayloads.DialogResponsePayload(json)); } catch (Exception ignored) { class_310 client = class_310.method_1551(); if (client != null && client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470("§cSpaosi UI bridge: ответ не отправлен."), false); } }
}
