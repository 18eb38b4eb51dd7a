package su.plo.voice.api.client.audio.source;

/** Stand-in for what the server tells the client about its own voice. */
public interface ClientSelfSourceInfo {
}
