package su.plo.voice.proto.packets.udp;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

/** Stand-in: a decoded UDP datagram, its secret and its packet. */
public final class PacketUdp {
    private final UUID secret;
    private final Packet<?> packet;

    PacketUdp(UUID secret, Packet<?> packet) {
        this.secret = secret;
        this.packet = packet;
    }

    public UUID getSecret() {
        return secret;
    }

    public Packet<?> getPacketUntyped() {
        return packet;
    }
}
