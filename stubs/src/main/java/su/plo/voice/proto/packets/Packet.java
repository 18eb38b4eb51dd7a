package su.plo.voice.proto.packets;

import com.google.common.io.ByteArrayDataOutput;

/** Stand-in for a Plasmo Voice packet: it writes its body and hands itself to a handler. */
public interface Packet<T extends PacketHandler> {
    void write(ByteArrayDataOutput out);

    void handle(T handler);
}
