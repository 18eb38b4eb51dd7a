package su.plo.voice.api.client.event.socket;

import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.api.event.Event;

/** Stand-in: the UDP client went silent, or came back. */
public record UdpClientTimedOutEvent(UdpClient client, boolean timedOut) implements Event {
}
