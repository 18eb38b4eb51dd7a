/*
 * Plasmo Voice addon that subscribes to the voice client's event bus and replaces each new UDP
 * connection with a MultipathUdpClient. PvMultipathClient loads it during mod init.
 * onAddonInitialize publishes the injected client to PvMultipathClient before registering. Each
 * UdpClientConnectEvent then builds a client from the shared config, the connection packet's
 * secret and a fresh diagnostics session id, installs it on the event and records it as the active
 * client.
 */
package ru.fennorel.plasmovoice.multipath;

import org.jetbrains.annotations.NotNull;

import ru.fennorel.plasmovoice.multipath.net.MultipathUdpClient;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.event.socket.UdpClientConnectEvent;
import su.plo.voice.api.event.EventSubscribe;

@Addon(
        id = "pv-multipath",
        name = "Plasmo Voice Multipath",
        version = "0.5.0",
        authors = "EMC"
)
public final class PvMultipathAddon implements AddonInitializer {
    /**
     * Filled by the addon loader before onAddonInitialize; both lifecycle methods dereference it,
     * so they need it to be set.
     */
    @InjectPlasmoVoice
    private PlasmoVoiceClient voiceClient;

    @Override
    public void onAddonInitialize() {
        PvMultipathClient.setVoiceClient(voiceClient);
        voiceClient.getEventBus().register(this, this);
        PvMultipathClient.LOGGER.info("Registered Plasmo Voice multipath socket replacement");
    }

    @Override
    public void onAddonShutdown() {
        voiceClient.getEventBus().unregister(this);
    }

    @EventSubscribe
    public void onUdpClientConnect(@NotNull UdpClientConnectEvent event) {
        long sessionId = PvMultipathClient.diagnostics().udpClientCreated();
        MultipathUdpClient client = new MultipathUdpClient(
                voiceClient,
                PvMultipathClient.config(),
                event.getConnectionPacket().getSecret(),
                sessionId
        );

        // Installs the replacement on the event, then publishes it so the diagnostics commands can
        // reach it; setActiveClient only warns if an earlier client is still open.
        event.setClient(client);
        PvMultipathClient.setActiveClient(client);
    }
}
