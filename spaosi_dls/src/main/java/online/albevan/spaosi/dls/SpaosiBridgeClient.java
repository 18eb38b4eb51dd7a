/*
 * Client side of the Spaosi bridge. register() sets up the payload types, the receivers and two
 * key bindings, and it must run before tick or the key methods are used. Each incoming payload is
 * deferred through client.execute and handed to the overlay, screen or effect class that owns it;
 * the pipe-separated effect strings are parsed here first. tick() resends a hello and a recipe
 * hello about once a second while connected. The remaining methods send small client messages and
 * build debug text from the shared hello counters and the nameplate state.
 */
package online.albevan.spaosi.dls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_742;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgeClient {
    public static final int BRIDGE_PROTOCOL = 4;
    public static final String MOD_VERSION = "1.0.51";
    public static final String NAMEPLATE_PROTOCOL = "client-nameplate-v16";

    /**
     * Ticks left before the next hello; reset to 0 on disconnect so the first connected tick sends
     * at once.
     */
    private static int helloCooldown;
    /**
     * Wall-clock time of the last successful hello send; 0 means none yet, which debugLines
     * reports as an age of -1.
     */
    private static long lastHelloSentAtMillis;
    private static int helloSendCount;
    private static class_304 powerAbilityKey;
    private static class_304 secondaryAbilityKey;

    private SpaosiBridgeClient() {}

    public static void register() {
        // Every payload type is registered here, before any receiver or send below relies on its
        // ID and codec.
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.DialogOpenPayload.ID, SpaosiBridgePayloads.DialogOpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.NameplateSyncPayload.ID, SpaosiBridgePayloads.NameplateSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.ArmorVisibilitySyncPayload.ID, SpaosiBridgePayloads.ArmorVisibilitySyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.MossSyncPayload.ID, SpaosiBridgePayloads.MossSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.MushroomSyncPayload.ID, SpaosiBridgePayloads.MushroomSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.RecipeOpenPayload.ID, SpaosiBridgePayloads.RecipeOpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.HomelanderLaserPayload.ID, SpaosiBridgePayloads.HomelanderLaserPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.SnusSyncPayload.ID, SpaosiBridgePayloads.SnusSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpaosiBridgePayloads.WomenQuickToolOpenPayload.ID, SpaosiBridgePayloads.WomenQuickToolOpenPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.DialogResponsePayload.ID, SpaosiBridgePayloads.DialogResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.BridgeHelloPayload.ID, SpaosiBridgePayloads.BridgeHelloPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.MossPullPayload.ID, SpaosiBridgePayloads.MossPullPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.RecipeHelloPayload.ID, SpaosiBridgePayloads.RecipeHelloPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.AnimalInputPayload.ID, SpaosiBridgePayloads.AnimalInputPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.HomelanderKeyPayload.ID, SpaosiBridgePayloads.HomelanderKeyPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SpaosiBridgePayloads.WomenQuickToolRequestPayload.ID, SpaosiBridgePayloads.WomenQuickToolRequestPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.DialogOpenPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                // The passport overlay is offered the dialog JSON first, and the generic bridge
                // screen opens only when the overlay declines it.
                if (!SpaosiPassportOverlay.open(payload.json())) {
                    SpaosiBridgeScreen.open(payload.json());
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.ArmorVisibilitySyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> SpaosiArmorVisibilityState.update(payload.json()));
        });

        // Several kinds of state share this one channel, so the JSON is offered to each updater in
        // turn and the first one to return true claims it; order matters because a later handler
        // never sees a claimed payload, and anything unclaimed falls through to the nameplate
        // state.
        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.NameplateSyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> {
                if (SpaosiAnimalPossessionClient.updateIfSync(payload.json())) {
                    return;
                }
                if (SpaosiRatingOverlay.updateIfRatingOverlay(payload.json())) {
                    return;
                }
                if (SpaosiVoteOverlay.updateIfVoteOverlay(payload.json())) {
                    return;
                }
                if (SpaosiSingularityCinematic.updateIfSingularityCinematic(payload.json())) {
                    return;
                }
                if (SpaosiVoteZoneState.updateIfVoteZone(payload.json())) {
                    return;
                }
                if (SpaosiPortalVisualState.updateIfPortalVisuals(payload.json())) {
                    return;
                }
                if (SpaosiEdgeBarrierState.updateIfEdgeBarrier(payload.json())) {
                    return;
                }
                if (SpaosiHomeSealState.updateIfHomeSeals(payload.json())) {
                    return;
                }
                if (SpaosiAdminBeaconState.updateIfAdminBeacons(payload.json())) {
                    return;
                }
                if (SpaosiTaskOverlay.updateIfTaskOverlay(payload.json())) {
                    return;
                }
                if (SpaosiRecipeScreen.openIfRecipe(payload.json())) {
                    return;
                }
                if (SpaosiHdSkinState.updateIfHdSkin(payload.json())) {
                    return;
                }
                if (SpaosiTerritoryState.updateIfTerritory(payload.json())) {
                    return;
                }
                SpaosiNameplateState.update(payload.json());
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

        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.HomelanderLaserPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> HomelanderLaserEffect.sync(payload.data()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.SnusSyncPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> handleSnusSync(payload.data()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SpaosiBridgePayloads.WomenQuickToolOpenPayload.ID, (payload, context) -> {
            class_310 client = context.client();
            client.execute(() -> SpaosiWomenQuickToolsOverlay.open(payload.data()));
        });

        // Both keys go into one category built from the id "spaosi_dls:spaosi_dls", default to R
        // and G, and are stored for the tick and pressed checks, which would fail on a null field
        // if register had not run.
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("spaosi_dls", "spaosi_dls"));
        powerAbilityKey = KeyBindingHelper.registerKeyBinding(new class_304("key.spaosi_dls.power", class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, category));
        secondaryAbilityKey = KeyBindingHelper.registerKeyBinding(new class_304("key.spaosi_dls.secondary", class_3675.class_307.field_1668, GLFW.GLFW_KEY_G, category));
    }


    /**
     * Accepts "stop", "smoke|power|bad", "worldsmoke|…" or "start|duration|bad|power"; any other
     * prefix, or a message with too few fields, is ignored.
     */
    private static void handleMossSync(String data) {
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) {
            MossWhisperEffect.stop();
            return;
        }

        // The -1 limit keeps trailing empty fields, so "smoke|2|" still has 3 parts and its empty
        // flag reads as false.
        String[] parts = data.split("\\|", -1);
        // smoke|power|bad
        if (parts.length >= 3 && parts[0].equalsIgnoreCase("smoke")) {
            // Power is clamped to 1..3 with fallback 1, so "smoke|7|1" gives power 3 with bad
            // true, and "smoke|x|0" gives power 1.
            int power = Math.max(1, Math.min(3, parseInt(parts[1], 1)));
            boolean bad = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            MossWhisperEffect.localSmoke(power, bad);
            return;
        }
        // worldsmoke|sx|sy|sz|yaw|pitch|power|release|bad
        if (parts.length >= 9 && parts[0].equalsIgnoreCase("worldsmoke")) {
            double sx = parseDouble(parts[1], 0.0);
            double sy = parseDouble(parts[2], 0.0);
            double sz = parseDouble(parts[3], 0.0);
            float yaw = parseFloat(parts[4], 0.0F);
            float pitch = parseFloat(parts[5], 0.0F);
            int power = Math.max(1, Math.min(3, parseInt(parts[6], 1)));
            boolean release = parts[7].equals("1") || parts[7].equalsIgnoreCase("true");
            boolean bad = parts[8].equals("1") || parts[8].equalsIgnoreCase("true");
            MossWhisperEffect.remoteWorldSmoke(sx, sy, sz, yaw, pitch, power, release, bad);
            return;
        }
        // In "start" the bad flag comes before power, unlike "smoke"; "start|200|1|2" gives 200
        // ticks, bad, power 2 and an intensity of 0.58 + 0.08 = 0.66.
        if (parts.length >= 4 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 100);
            boolean bad = parts[2].equals("1") || parts[2].equalsIgnoreCase("true");
            int power = Math.max(1, Math.min(3, parseInt(parts[3], 1)));
            MossWhisperEffect.syncFromServer(durationTicks, mossIntensity(power, bad), bad, power);
        }
    }

    /**
     * Accepts "stop", "panic|duration|stage|bad" or "start|duration|stage|bad|withdrawal"; other
     * input is ignored.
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
            // Stage is clamped to 0..3; an unreadable stage means 3 for panic but 0 for start, and
            // the duration falls back to 60 and 160 ticks respectively.
            int stage = Math.max(0, Math.min(3, parseInt(parts[2], 3)));
            boolean bad = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            MushroomHazeEffect.clientPanic(durationTicks, stage, bad);
            return;
        }
        if (parts.length >= 5 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 160);
            int stage = Math.max(0, Math.min(3, parseInt(parts[2], 0)));
            boolean bad = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            boolean withdrawal = parts[4].equals("1") || parts[4].equalsIgnoreCase("true");
            MushroomHazeEffect.syncFromServer(durationTicks, stage, bad, withdrawal);
        }
    }

    /**
     * "stop" or "start|duration|power|hard", like moss_sync and mushroom_sync.
     */
    private static void handleSnusSync(String data) {
        if (data == null || data.isBlank()) return;
        if (data.equalsIgnoreCase("stop")) {
            SnusRushEffect.stop();
            return;
        }

        String[] parts = data.split("\\|", -1);
        if (parts.length >= 4 && parts[0].equalsIgnoreCase("start")) {
            int durationTicks = parseInt(parts[1], 100);
            int power = parseInt(parts[2], 1);
            // As in the other sync handlers, only "1" or a case-insensitive "true" counts as set;
            // any other text is false.
            boolean hard = parts[3].equals("1") || parts[3].equalsIgnoreCase("true");
            SnusRushEffect.syncFromServer(durationTicks, power, hard);
        }
    }

    /**
     * Sends "type|power|seconds" with power clamped to 1..3 and seconds to 1..30, so (type "x",
     * power 5, held 0) goes out as "x|3|1"; a blank type sends nothing and send failures are
     * swallowed.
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
     * HomelanderKeyInput reads the ability keys as held, so the queued presses are dropped here
     * each tick instead of piling up.
     */
    public static void tickKeyBindings(class_310 client) {
        // Each call pulls one queued press; looping until it returns false drains them all, and
        // the presses themselves are discarded.
        while (powerAbilityKey.method_1436()) {
        }
        while (secondaryAbilityKey.method_1436()) {
        }
    }

    public static boolean isPowerAbilityKeyPressed(class_310 client) {
        return powerAbilityKey.method_1434();
    }

    public static boolean isSecondaryAbilityKeyPressed(class_310 client) {
        return secondaryAbilityKey.method_1434();
    }

    /**
     * The homelander_key messages are "press", "hold", "release" and "secondary". Send failures
     * are swallowed, as in sendMossPull.
     */
    public static void sendHomelanderKey(boolean pressed) {
        sendHomelanderKeyMessage(pressed ? "press" : "release");
    }

    public static void sendHomelanderKeyHold() {
        sendHomelanderKeyMessage("hold");
    }

    public static void sendSecondaryAbilityKey() {
        sendHomelanderKeyMessage("secondary");
    }

    /**
     * Shared sender for the four homelander_key messages.
     */
    private static void sendHomelanderKeyMessage(String message) {
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.HomelanderKeyPayload(message));
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts at 0.42, or 0.58 when bad, and adds 0.08 for each power level above 1, capped at
     * 0.75; with power clamped to 1..3 by handleMossSync the highest reached is 0.58 + 0.16 =
     * 0.74.
     */
    private static float mossIntensity(int power, boolean bad) {
        float base = bad ? 0.58F : 0.42F;
        return Math.min(0.75F, base + Math.max(0, power - 1) * 0.08F);
    }

    /**
     * Any parse failure, including null, blank, whitespace-padded or decimal text such as "1.5",
     * returns the fallback instead of throwing.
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
     * Runs every client tick; with no client, player or network handler the cooldown is cleared
     * and nothing is sent.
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

        // The cooldown is set before sending, so a failed send still waits 20 ticks instead of
        // retrying on every tick.
        helloCooldown = 20;
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.BridgeHelloPayload(helloPayload()));
            // The timestamp and counter move only after a send that did not throw.
            lastHelloSentAtMillis = System.currentTimeMillis();
            helloSendCount++;
        } catch (Exception ignored) {
        }


        // The recipe hello goes out on the same 20-tick schedule and is attempted even when the
        // bridge hello failed.
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.RecipeHelloPayload(MOD_VERSION));
        } catch (Exception ignored) {
        }
    }

    private static String helloPayload() {
        // Built by string concatenation, which works because none of the constants hold quotes or
        // backslashes; the result is
        // {"protocol":4,"version":"1.0.51","mod":"spaosi_dls","nameplate":"client-nameplate-v16"}.
        return "{\"protocol\":" + BRIDGE_PROTOCOL + ",\"version\":\"" + MOD_VERSION + "\",\"mod\":\"spaosi_dls\",\"nameplate\":\"" + NAMEPLATE_PROTOCOL + "\"}";
    }

    /**
     * Gathers one snapshot as plain strings: the hello counters, the nameplate state, nearby
     * players, up to 5 first nameplate entries, then one line from each state class and the last
     * nameplate error.
     */
    public static List<String> debugLines() {
        long now = System.currentTimeMillis();
        // Before any hello has been sent the age is reported as -1 rather than a huge difference
        // from time zero.
        long helloAge = lastHelloSentAtMillis <= 0L ? -1L : now - lastHelloSentAtMillis;
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Spaosi DLS " + MOD_VERSION + " protocol=" + BRIDGE_PROTOCOL);
        lines.add("helloSent=" + helloSendCount + " helloAgeMs=" + helloAge);
        lines.add("nameplateEntries=" + SpaosiNameplateState.nameplateCount()
            + " lastCount=" + SpaosiNameplateState.lastNameplateCount()
            + " lastSyncAgeMs=" + SpaosiNameplateState.lastNameplateSyncAgeMillis());
        lines.add("rendererActive=" + SpaosiNameplateState.rendererActive()
            + " rendererAgeMs=" + SpaosiNameplateState.lastRendererAgeMillis()
            + " frames=" + SpaosiNameplateState.rendererFrames());
        lines.add(SpaosiNameplateState.payloadDebugLine());
        lines.add(SpaosiNameplateState.updateDebugLine());
        lines.add(SpaosiNameplateState.rendererLookupDebugLine());
        lines.addAll(nearestPlayerDebugLines());
        lines.add("firstEntries:");
        for (String line : SpaosiNameplateState.firstEntryDebugLines(5)) {
            lines.add(line);
        }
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
     * Lists up to 3 other players in the client world, closest first, and checks whether the
     * nameplate state can find each one by UUID and by name.
     */
    private static List<String> nearestPlayerDebugLines() {
        ArrayList<String> out = new ArrayList<>();
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            out.add("nearest=client/world/player missing");
            return out;
        }

        ArrayList<class_742> players = new ArrayList<>();
        for (class_742 other : client.field_1687.method_18456()) {
            // The local player is skipped by UUID comparison, so the nearest count covers other
            // players only.
            if (other != null && !other.method_5667().equals(client.field_1724.method_5667())) {
                players.add(other);
            }
        }
        // Sorted ascending by method_5858 against the local player, the same value printed as
        // dist2.
        players.sort(Comparator.comparingDouble(player -> player.method_5858(client.field_1724)));
        out.add("clientWorldPlayers=" + client.field_1687.method_18456().size() + " nearestCount=" + players.size());
        int max = Math.min(3, players.size());
        for (int i = 0; i < max; i++) {
            class_742 player = players.get(i);
            String actualName = player.method_5477() == null ? "" : player.method_5477().getString();
            SpaosiNameplateState.NameplateEntry byUuid = SpaosiNameplateState.nameplate(player.method_5667());
            SpaosiNameplateState.NameplateEntry byName = SpaosiNameplateState.nameplateByName(actualName);
            out.add("nearest#" + (i + 1)
                + " name='" + actualName + "'"
                + " uuid=" + player.method_5667()
                + " dist2=" + Math.round(player.method_5858(client.field_1724))
                + " entryByUuid=" + (byUuid != null)
                + " entryByName=" + (byName != null));
            if (byUuid != null) {
                out.add("uuidEntry " + SpaosiNameplateState.entryDebug(byUuid));
            }
            // The name-based entry is printed only when it is a different object from the
            // UUID-based one, so a shared entry appears once.
            if (byName != null && byName != byUuid) {
                out.add("nameEntry " + SpaosiNameplateState.entryDebug(byName));
            }
        }
        if (max == 0) {
            out.add("nearest=none");
        }
        return out;
    }

    /**
     * Each debug line becomes its own chat message with a "§d" formatting prefix; nothing is shown
     * when there is no client or player.
     */
    public static void sendDebugToChat() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        for (String line : debugLines()) {
            client.field_1724.method_7353(class_2561.method_43470("§d" + line), false);
        }
    }

    /**
     * Unlike the other senders, a failed dialog response is reported to the player in chat instead
     * of vanishing, as long as a player exists.
     */
    public static void sendResponse(String json) {
        try {
            ClientPlayNetworking.send(new SpaosiBridgePayloads.DialogResponsePayload(json));
        } catch (Exception ignored) {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§cSpaosi UI bridge: ответ не отправлен."), false);
            }
        }
    }
}
