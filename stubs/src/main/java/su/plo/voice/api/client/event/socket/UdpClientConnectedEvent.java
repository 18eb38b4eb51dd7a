package su.plo.voice.api.client.event.socket;

import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.api.event.Event;

/** Stand-in: the UDP client has its first working route. */
public record UdpClientConnectedEvent(UdpClient client) implements Event {
}
