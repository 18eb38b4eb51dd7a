package su.plo.voice.proto.packets;

/** Stand-in: which side reads a packet. */
public enum PacketDirection {
    CLIENT,
    SERVER
}
