/*
 * Fabric client entry point that loads the multipath config, registers the diagnostics commands
 * and server-diagnostics networking, then hands the Plasmo Voice addon to the addon loader. It
 * also serves as a static hub: volatile fields hold the config, the injected voice client and the
 * current MultipathUdpClient, which command handlers read through Optional-returning accessors.
 * The config is loaded before the addon is loaded because the addon reads config() each time it
 * builds a client. The chat helpers post messages through the game client's execute queue.
 */
package ru.fennorel.plasmovoice.multipath;

import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fennorel.plasmovoice.multipath.command.DiagnosticsCommand;
import ru.fennorel.plasmovoice.multipath.config.MultipathConfig;
import ru.fennorel.plasmovoice.multipath.net.MultipathUdpClient;
import ru.fennorel.plasmovoice.multipath.serverdiag.ClientDiagnosticsState;
import ru.fennorel.plasmovoice.multipath.serverdiag.ServerDiagnosticsNetworking;

import su.plo.voice.api.client.PlasmoVoiceClient;

public final class PvMultipathClient implements ClientModInitializer {
    public static final String MOD_ID = "pv_multipath";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * One diagnostics state for the whole process; the addon draws session ids from it and addon
     * load failures are recorded on it.
     */
    private static final ClientDiagnosticsState DIAGNOSTICS = new ClientDiagnosticsState();

    /**
     * Volatile so that writes made during init or addon callbacks become visible to readers on any
     * thread without locking.
     */
    private static volatile MultipathConfig config;
    private static volatile MultipathUdpClient activeClient;
    private static volatile PlasmoVoiceClient voiceClient;

    private final PvMultipathAddon addon = new PvMultipathAddon();

    @Override
    public void onInitializeClient() {
        config = MultipathConfig.load(LOGGER);
        DiagnosticsCommand.register();
        ServerDiagnosticsNetworking.register();

        DIAGNOSTICS.addonInitialized();
        // A load failure is recorded with session id 0L, before any UDP client has been created,
        // and then rethrown so mod initialization still fails.
        try {
            PlasmoVoiceClient.getAddonsLoader().load(addon);
        } catch (RuntimeException exception) {
            DIAGNOSTICS.failure(0L, "ADDON_LOAD", exception);
            throw exception;
        }

        LOGGER.info(
                "Plasmo Voice Multipath initialized with {} configured UDP routes",
                config.ports.size()
        );
    }

    public static MultipathConfig config() {
        return config;
    }

    public static ClientDiagnosticsState diagnostics() {
        return DIAGNOSTICS;
    }

    public static Optional<PlasmoVoiceClient> voiceClient() {
        return Optional.ofNullable(voiceClient);
    }

    static void setVoiceClient(PlasmoVoiceClient client) {
        voiceClient = client;
    }

    public static Optional<MultipathUdpClient> activeClient() {
        return Optional.ofNullable(activeClient);
    }

    /**
     * Replaces unconditionally; the warning only reports that a different previous client was left
     * open, it does not close that client.
     */
    static void setActiveClient(MultipathUdpClient client) {
        MultipathUdpClient previous = activeClient;
        activeClient = client;
        if (previous != null && previous != client && !previous.isClosed()) {
            LOGGER.warn("Replacing a still-open multipath UDP client");
        }
    }

    /**
     * Identity check, so a stale client that closes late cannot clear a newer client that has
     * already replaced it.
     */
    public static void clearActiveClient(MultipathUdpClient client) {
        if (activeClient == client) {
            activeClient = null;
        }
    }

    /**
     * Builds a bracketed, styled label whose click runs the given command; for example,
     * ("Проверить", "/pv check") shows "[ Проверить ]" and runs /pv check.
     */
    public static class_2561 commandButton(String label, String command) {
        return class_2561.method_43470("[ " + label + " ]")
                .method_27695(class_124.field_1075, class_124.field_1067)
                .method_27694(style -> style.method_10958(new class_2558.class_10609(command)));
    }

    public static void chat(String message) {
        chat(class_2561.method_43470(message));
    }

    /**
     * Hands the work to execute, so it can be called from any thread. The message gets a coloured
     * prefix, and it is silently dropped if field_1724 is null when the task runs.
     */
    public static void chat(class_2561 message) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> {
            if (minecraft.field_1724 != null) {
                minecraft.field_1724.method_7353(
                        class_2561.method_43470("[Голосовой чат] ")
                                .method_27692(class_124.field_1075)
                                .method_10852(message),
                        false
                );
            }
        });
    }
}
