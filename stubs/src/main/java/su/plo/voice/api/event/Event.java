package su.plo.voice.api.event;

/** Stand-in for a Plasmo Voice event. */
public interface Event {
}
