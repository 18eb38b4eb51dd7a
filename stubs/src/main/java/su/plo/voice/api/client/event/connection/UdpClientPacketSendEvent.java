package su.plo.voice.api.client.event.connection;

import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.api.event.EventCancellable;
import su.plo.voice.proto.packets.Packet;

/** Stand-in: a packet is about to be sent; a listener may cancel or replace it. */
public final class UdpClientPacketSendEvent extends EventCancellable {
    private final UdpClient client;
    private Packet<?> packet;

    public UdpClientPacketSendEvent(UdpClient client, Packet<?> packet) {
        this.client = client;
        this.packet = packet;
    }

    public UdpClient getClient() {
        return client;
    }

    public Packet<?> getPacket() {
        return packet;
    }

    public void setPacket(Packet<?> packet) {
        this.packet = packet;
    }
}
