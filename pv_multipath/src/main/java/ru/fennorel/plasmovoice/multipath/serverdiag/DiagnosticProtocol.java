/*
 * Defines the binary format of diagnostic requests and responses. A request holds a version byte
 * and a 16-byte request UUID, plus a mode byte in version 2. A response echoes the UUID with a
 * result code and either a compact endpoint list (version 1) or a full ClientSnapshot (version 2).
 * Data streams are used, so numbers are big-endian and strings are modified UTF-8 with a two-byte
 * length prefix. Decoders reject a wrong version, an unknown mode or trailing bytes, and a
 * too-short buffer surfaces as EOFException.
 */
package ru.fennorel.plasmovoice.multipath.serverdiag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import ru.fennorel.plasmovoice.multipath.net.EndpointHealth;

public final class DiagnosticProtocol {
    public static final int LEGACY_VERSION = 1;
    public static final int VERSION = 2;

    /**
     * Values written into the response's result byte.
     */
    public static final int OK = 0;
    public static final int NO_VOICE_SESSION = 1;
    public static final int BUSY = 2;
    public static final int BAD_REQUEST = 3;

    /**
     * Values of the request mode byte; decodeRequestV2 accepts only these two.
     */
    public static final int MODE_SNAPSHOT = 0;
    public static final int MODE_SCAN = 1;

    private DiagnosticProtocol() {
    }

    /**
     * A valid legacy request is exactly 17 bytes: version 1 followed by the UUID's high and low
     * longs. available() on a byte-array stream is the exact remaining count, so an 18-byte input
     * fails as trailing bytes.
     */
    public static UUID decodeLegacyRequest(byte[] data) throws IOException {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = input.readUnsignedByte();
            if (version != LEGACY_VERSION) {
                throw new IOException("Unsupported legacy request version " + version);
            }
            UUID requestId = new UUID(input.readLong(), input.readLong());
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in legacy request");
            }
            return requestId;
        }
    }

    /**
     * A valid version-2 request is exactly 18 bytes: version, UUID and one mode byte. For example,
     * mode 2 is rejected before the trailing check runs.
     */
    public static DiagnosticRequest decodeRequestV2(byte[] data) throws IOException {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            int version = input.readUnsignedByte();
            if (version != VERSION) {
                throw new IOException("Unsupported request version " + version);
            }
            UUID requestId = new UUID(input.readLong(), input.readLong());
            int mode = input.readUnsignedByte();
            if (mode != MODE_SNAPSHOT && mode != MODE_SCAN) {
                throw new IOException("Unknown mode " + mode);
            }
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in request");
            }
            return new DiagnosticRequest(requestId, mode);
        }
    }

    /**
     * Layout: version, UUID, result, mod version, manual and selected port, an endpoint count
     * byte, then per endpoint its name, a numeric status code, round-trip millis and failed-check
     * count. 768 is only an initial capacity; the buffer grows as needed.
     */
    public static byte[] encodeLegacyResponse(
            UUID requestId,
            int result,
            String modVersion,
            int manualPort,
            int selectedPort,
            List<EndpointHealth.EndpointSnapshot> endpoints
    ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(768);
        // toByteArray runs after the try has closed and flushed the data stream, so every write is
        // already in the buffer.
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.writeByte(LEGACY_VERSION);
            output.writeLong(requestId.getMostSignificantBits());
            output.writeLong(requestId.getLeastSignificantBits());
            // writeByte keeps only the low 8 bits of result.
            output.writeByte(result);
            // safe keeps strings short enough that writeUTF's 65535-byte limit is never reached.
            output.writeUTF(safe(modVersion, 64));
            output.writeInt(manualPort);
            output.writeInt(selectedPort);
            output.writeByte(Math.min(255, endpoints.size()));
            for (EndpointHealth.EndpointSnapshot snapshot : endpoints) {
                output.writeUTF(safe(snapshot.endpoint(), 128));
                // Version 1 carries status as a byte code rather than a name; see legacyStatus.
                output.writeByte(legacyStatus(snapshot.status().name()));
                output.writeLong(snapshot.roundTripMillis());
                output.writeInt(snapshot.failedChecks());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Fields follow the ClientSnapshot component order; timestamps are raw epoch millis, 0 meaning
     * the event has not happened in this session. Endpoint entries are richer than in version 1:
     * status is sent by name (up to 48 chars), plus response age, probe and response counts and
     * the last error.
     */
    public static byte[] encodeResponseV2(
            UUID requestId,
            int result,
            String modVersion,
            ClientDiagnosticsState.ClientSnapshot snapshot
    ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2048);
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.writeByte(VERSION);
            output.writeLong(requestId.getMostSignificantBits());
            output.writeLong(requestId.getLeastSignificantBits());
            output.writeByte(result);
            output.writeUTF(safe(modVersion, 64));
            output.writeUTF(safe(snapshot.lifecycle(), 64));
            output.writeBoolean(snapshot.voiceDisabled());
            output.writeBoolean(snapshot.managerClientPresent());
            output.writeBoolean(snapshot.managerConnected());
            output.writeBoolean(snapshot.activeClientPresent());
            output.writeBoolean(snapshot.socketOpen());
            output.writeBoolean(snapshot.connected());
            output.writeBoolean(snapshot.timedOut());
            output.writeBoolean(snapshot.scanRunning());
            output.writeLong(snapshot.sessionId());
            output.writeLong(snapshot.addonInitializedAtMillis());
            output.writeLong(snapshot.lastUdpClientEventAtMillis());
            output.writeLong(snapshot.connectCalledAtMillis());
            output.writeLong(snapshot.socketOpenedAtMillis());
            output.writeLong(snapshot.firstValidResponseAtMillis());
            output.writeLong(snapshot.lastValidResponseAtMillis());
            output.writeLong(snapshot.lastCloseAtMillis());
            output.writeLong(snapshot.keepAliveAgeMillis());
            output.writeInt(snapshot.socketLocalPort());
            output.writeInt(snapshot.manualPort());
            output.writeInt(snapshot.selectedPort());
            output.writeLong(snapshot.localSendAttempts());
            output.writeLong(snapshot.localSendSuccesses());
            output.writeLong(snapshot.localSendFailures());
            output.writeLong(snapshot.datagramsReceived());
            output.writeLong(snapshot.unknownSourceDatagrams());
            output.writeLong(snapshot.decodeFailures());
            output.writeLong(snapshot.secretMismatches());
            output.writeLong(snapshot.validPackets());
            output.writeUTF(safe(snapshot.lastCloseReason(), 128));
            output.writeUTF(safe(snapshot.lastFailureStage(), 128));
            output.writeUTF(safe(snapshot.lastFailureMessage(), 256));
            List<EndpointHealth.EndpointSnapshot> endpoints = snapshot.endpoints();
            output.writeByte(Math.min(255, endpoints.size()));
            for (EndpointHealth.EndpointSnapshot endpoint : endpoints) {
                output.writeUTF(safe(endpoint.endpoint(), 128));
                output.writeUTF(safe(endpoint.status().name(), 48));
                output.writeLong(endpoint.roundTripMillis());
                // lastResponseAgeMillis, probesSent, validResponses and lastError exist only in
                // version 2, so a version-1 reader never sees them.
                output.writeLong(endpoint.lastResponseAgeMillis());
                output.writeInt(endpoint.probesSent());
                output.writeInt(endpoint.validResponses());
                output.writeInt(endpoint.failedChecks());
                output.writeUTF(safe(endpoint.lastError(), 256));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Maps a status name to the version-1 byte code. Several failure names collapse to 4, so
     * "SEND_FAILED" and "TIMED_OUT" both become 4. Any unlisted name becomes 0, so new statuses
     * still encode.
     */
    private static int legacyStatus(String status) {
        return switch (status) {
            case "ACTIVE" -> 3;
            case "REACHABLE" -> 2;
            case "PROBING" -> 1;
            case "TIMED_OUT", "SEND_FAILED", "SOCKET_CLOSED" -> 4;
            case "RESOLVE_FAILED" -> 5;
            default -> 0;
        };
    }

    /**
     * Same normalisation as the state class but with a caller-chosen cap counted in chars. For
     * example, "x\r\ny" becomes "x  y" with two spaces, and null becomes "".
     */
    private static String safe(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    /**
     * mode is always MODE_SNAPSHOT or MODE_SCAN when built by decodeRequestV2.
     */
    public record DiagnosticRequest(UUID requestId, int mode) {
    }
}
