package su.plo.voice.api.client.event.socket;

import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.api.event.Event;
import su.plo.voice.proto.packets.tcp.clientbound.ConnectionPacket;

/** Stand-in: the voice server told the client where to connect; a listener may supply the client. */
public final class UdpClientConnectEvent implements Event {
    private final ConnectionPacket connectionPacket;
    private UdpClient client;

    public UdpClientConnectEvent(ConnectionPacket connectionPacket) {
        this.connectionPacket = connectionPacket;
    }

    public ConnectionPacket getConnectionPacket() {
        return connectionPacket;
    }

    public UdpClient getClient() {
        return client;
    }

    public void setClient(UdpClient client) {
        this.client = client;
    }
}
