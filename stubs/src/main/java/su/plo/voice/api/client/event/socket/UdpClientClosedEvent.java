package su.plo.voice.api.client.event.socket;

import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.api.event.Event;

/** Stand-in: the UDP client closed, and why. */
public record UdpClientClosedEvent(UdpClient client, Reason reason) implements Event {
    public enum Reason {
        DISCONNECT,
        TIMED_OUT,
        FAILED_TO_CONNECT
    }
}
