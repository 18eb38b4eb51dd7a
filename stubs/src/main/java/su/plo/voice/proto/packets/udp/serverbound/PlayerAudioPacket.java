/*
 * Holds an audio frame with its sequence number and distance, written and read in order as a long,
 * a length-prefixed byte array, then a short.
 */
package su.plo.voice.proto.packets.udp.serverbound;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;

import su.plo.voice.proto.packets.Packet;
import su.plo.voice.proto.packets.PacketHandler;

/** Stand-in: the player's own voice, sent to the server. */
public final class PlayerAudioPacket implements Packet<PacketHandler> {
    private final long sequenceNumber;
    private final byte[] data;
    private final short distance;

    public PlayerAudioPacket(long sequenceNumber, byte[] data, short distance) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
        this.distance = distance;
    }

    public static PlayerAudioPacket read(ByteArrayDataInput in) {
        long sequenceNumber = in.readLong();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new PlayerAudioPacket(sequenceNumber, data, in.readShort());
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }

    public short getDistance() {
        return distance;
    }

    @Override
    public void write(ByteArrayDataOutput out) {
        out.writeLong(sequenceNumber);
        out.writeInt(data.length);
        out.write(data);
        out.writeShort(distance);
    }

    @Override
    public void handle(PacketHandler handler) {
    }
}
