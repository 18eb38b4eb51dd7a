package su.plo.voice.api.client.socket;

import java.util.Optional;

/** Stand-in for Plasmo Voice's holder of the current UDP client. */
public interface UdpClientManager {
    Optional<UdpClient> getClient();

    boolean isConnected();
}
