package su.plo.voice.proto.packets.tcp.clientbound;

import java.util.UUID;

/** Stand-in for the server's message telling the client its voice secret and UDP endpoint. */
public final class ConnectionPacket {
    private final UUID secret;
    private final String ip;
    private final int port;

    public ConnectionPacket(UUID secret, String ip, int port) {
        this.secret = secret;
        this.ip = ip;
        this.port = port;
    }

    public UUID getSecret() {
        return secret;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
