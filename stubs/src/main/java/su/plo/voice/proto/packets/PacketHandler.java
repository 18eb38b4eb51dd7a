package su.plo.voice.proto.packets;

/** Stand-in: something that handles packets. */
public interface PacketHandler {
}
