package su.plo.voice.api.client.audio.source;

import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

/** Stand-in for a voice source that plays audio packets. */
public interface ClientAudioSource<T extends ClientAudioSource.SourceInfo> {
    T getSourceInfo();

    void process(SourceAudioPacket packet);

    interface SourceInfo {
        byte getState();
    }
}
