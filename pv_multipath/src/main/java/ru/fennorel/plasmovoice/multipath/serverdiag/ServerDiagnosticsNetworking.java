/*
 * Answers server diagnostic requests on the client over two channel pairs, a legacy pair and a v2
 * pair. register sets up the payload types and receivers. Each receiver decodes the raw bytes with
 * DiagnosticProtocol and passes the result to a handler. The handler either replies at once or
 * starts a full scan on the active MultipathUdpClient and replies from the scan's completion
 * callback. Every reply refreshes the client's diagnostics, takes a snapshot from
 * PvMultipathClient.diagnostics(), encodes it and queues the send through runOnClientThread.
 */
package ru.fennorel.plasmovoice.multipath.serverdiag;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import ru.fennorel.plasmovoice.multipath.PvMultipathClient;
import ru.fennorel.plasmovoice.multipath.net.EndpointHealth;
import ru.fennorel.plasmovoice.multipath.net.MultipathUdpClient;

public final class ServerDiagnosticsNetworking {
    /**
     * Resolved once, when the class is first loaded, and sent in every response of both protocols.
     * If no mod container named pv_multipath is found, it falls back to "unknown".
     */
    private static final String MOD_VERSION = FabricLoader.getInstance()
        .getModContainer("pv_multipath")
        .map(container -> container.getMetadata().getVersion().getFriendlyString())
        .orElse("unknown");

    private ServerDiagnosticsNetworking() {
    }

    /**
     * Must run before any request can be received: each channel's S2C request type and C2S
     * response type are registered first, then its receiver.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(LegacyRequestPayload.ID, LegacyRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(LegacyResponsePayload.ID, LegacyResponsePayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(LegacyRequestPayload.ID, (payload, context) -> {
            // The try covers both decoding and the whole handler, including starting the scan. A
            // malformed payload or a failure while handling it is only logged, so the server gets
            // no response for that request.
            try {
                handleLegacyRequest(DiagnosticProtocol.decodeLegacyRequest(payload.data()));
            } catch (Exception exception) {
                PvMultipathClient.LOGGER.warn("Rejected invalid legacy diagnostic request", exception);
            }
        });

        PayloadTypeRegistry.playS2C().register(RequestV2Payload.ID, RequestV2Payload.CODEC);
        PayloadTypeRegistry.playC2S().register(ResponseV2Payload.ID, ResponseV2Payload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(RequestV2Payload.ID, (payload, context) -> {
            try {
                handleRequestV2(DiagnosticProtocol.decodeRequestV2(payload.data()));
            } catch (Exception exception) {
                PvMultipathClient.LOGGER.warn("Rejected invalid diagnostic v2 request", exception);
            }
        });
    }

    // Result codes: 0 = ok, 1 = no active client, 2 = scan could not be started
    private static void handleLegacyRequest(UUID requestId) {
        // When no multipath client is active, the reply carries the NO_VOICE_SESSION result with a
        // null client, so no refresh is attempted.
        MultipathUdpClient client = PvMultipathClient.activeClient().orElse(null);
        if (client == null) {
            sendLegacyResponse(requestId, DiagnosticProtocol.NO_VOICE_SESSION, null, false);
            return;
        }
        // The OK response is sent only from the callback given to startFullDiagnosticScan, so when
        // it goes out depends on the scan. It asks for the last completed scan's data.
        boolean started = client.startFullDiagnosticScan(() -> sendLegacyResponse(requestId, DiagnosticProtocol.OK, client, true));
        // A false return means no scan was started. The BUSY reply then carries the current state
        // instead of completed scan results, and no OK reply follows from this request.
        if (!started) {
            sendLegacyResponse(requestId, DiagnosticProtocol.BUSY, client, false);
        }
    }

    private static void handleRequestV2(DiagnosticProtocol.DiagnosticRequest request) {
        MultipathUdpClient client = PvMultipathClient.activeClient().orElse(null);
        // Mode 0 answers with the current state without starting a scan
        if (request.mode() == DiagnosticProtocol.MODE_SNAPSHOT) {
            // Snapshot mode never starts a scan. Even without an active client it still replies
            // with a snapshot, marked NO_VOICE_SESSION instead of OK.
            sendResponseV2(request.requestId(), client == null ? DiagnosticProtocol.NO_VOICE_SESSION : DiagnosticProtocol.OK, client, false);
            return;
        }
        if (client == null) {
            sendResponseV2(request.requestId(), DiagnosticProtocol.NO_VOICE_SESSION, null, false);
            return;
        }
        // Same flow as the legacy handler: OK comes from the scan callback with completed scan
        // data, and BUSY comes right away if the scan did not start.
        boolean started = client.startFullDiagnosticScan(() -> sendResponseV2(request.requestId(), DiagnosticProtocol.OK, client, true));
        if (!started) {
            sendResponseV2(request.requestId(), DiagnosticProtocol.BUSY, client, false);
        }
    }

    private static void sendLegacyResponse(
        UUID requestId,
        int result,
        MultipathUdpClient client,
        boolean useLastCompletedScan
    ) {
        // Refreshing before taking the snapshot makes the encoded endpoints reflect the client's
        // latest state. The flag picks last-completed-scan data for OK after a scan, and current
        // data otherwise.
        if (client != null) {
            client.refreshDiagnostics(useLastCompletedScan);
        }

        ClientDiagnosticsState.ClientSnapshot state = currentSnapshot(client);
        List<EndpointHealth.EndpointSnapshot> snapshots = state.endpoints();
        // The legacy format sends only the manual port, the selected port and the endpoint list
        // out of the snapshot. Encoding runs on the calling thread, and only the send is deferred.
        try {
            byte[] data = DiagnosticProtocol.encodeLegacyResponse(
                requestId,
                result,
                MOD_VERSION,
                state.manualPort(),
                state.selectedPort(),
                snapshots
            );
            runOnClientThread(() -> ClientPlayNetworking.send(new LegacyResponsePayload(data)));
        } catch (IOException exception) {
            PvMultipathClient.LOGGER.warn("Failed to encode legacy diagnostic response", exception);
        }
    }

    private static void sendResponseV2(
        UUID requestId,
        int result,
        MultipathUdpClient client,
        boolean useLastCompletedScan
    ) {
        if (client != null) {
            client.refreshDiagnostics(useLastCompletedScan);
        }

        ClientDiagnosticsState.ClientSnapshot snapshot = currentSnapshot(client);
        try {
            // Unlike the legacy format, the whole snapshot is passed to the encoder.
            byte[] data = DiagnosticProtocol.encodeResponseV2(requestId, result, MOD_VERSION, snapshot);
            runOnClientThread(() -> ClientPlayNetworking.send(new ResponseV2Payload(data)));
        } catch (IOException exception) {
            PvMultipathClient.LOGGER.warn("Failed to encode diagnostic v2 response", exception);
        }
    }

    /**
     * The second argument is true only when a multipath client is active. The voice client is
     * passed as null when PvMultipathClient.voiceClient() is empty.
     */
    private static ClientDiagnosticsState.ClientSnapshot currentSnapshot(MultipathUdpClient client) {
        return PvMultipathClient.diagnostics().snapshot(PvMultipathClient.voiceClient().orElse(null), client != null);
    }

    private static void runOnClientThread(Runnable action) {
        // The action does not run inline: it is queued through execute on class_310.method_1551().
        // A send that throws there is logged and dropped.
        class_310.method_1551().execute(() -> {
            try {
                action.run();
            } catch (Exception exception) {
                PvMultipathClient.LOGGER.warn("Failed to send diagnostic response to server", exception);
            }
        });
    }

    /**
     * Takes every byte still readable in the buffer. The payload is therefore the whole remainder
     * of the buffer, with no length read first.
     */
    private static byte[] readRemaining(class_9129 buffer) {
        byte[] data = new byte[buffer.readableBytes()];
        buffer.method_52979(data);
        return data;
    }

    /**
     * Carries the raw legacy request bytes under the identifier pv_multipath:diagnostic_request.
     * The receiver registered in register decodes them with
     * DiagnosticProtocol.decodeLegacyRequest.
     */
    public record LegacyRequestPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<LegacyRequestPayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("pv_multipath", "diagnostic_request")
        );
        public static final class_9139<class_9129, LegacyRequestPayload> CODEC =
            class_9139.method_56437(
                (payload, buffer) -> buffer.method_52983(payload.data),
                buffer -> new LegacyRequestPayload(readRemaining(buffer))
            );

        /**
         * Copies the incoming array, so later writes to the caller's array do not change the
         * payload. A null array throws NullPointerException here.
         */
        public LegacyRequestPayload {
            data = Arrays.copyOf(data, data.length);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Carries the encoded legacy response under pv_multipath:diagnostic_response. It is built only
     * by sendLegacyResponse.
     */
    public record LegacyResponsePayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<LegacyResponsePayload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("pv_multipath", "diagnostic_response")
        );
        public static final class_9139<class_9129, LegacyResponsePayload> CODEC =
            class_9139.method_56437(
                (payload, buffer) -> buffer.method_52983(payload.data),
                buffer -> new LegacyResponsePayload(readRemaining(buffer))
            );

        public LegacyResponsePayload {
            data = Arrays.copyOf(data, data.length);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Carries the raw v2 request under pv_multipath:diagnostic_request_v2. It is decoded with
     * DiagnosticProtocol.decodeRequestV2, which also yields the request mode.
     */
    public record RequestV2Payload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<RequestV2Payload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("pv_multipath", "diagnostic_request_v2")
        );
        public static final class_9139<class_9129, RequestV2Payload> CODEC =
            class_9139.method_56437(
                (payload, buffer) -> buffer.method_52983(payload.data),
                buffer -> new RequestV2Payload(readRemaining(buffer))
            );

        public RequestV2Payload {
            data = Arrays.copyOf(data, data.length);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * Carries the encoded v2 response under pv_multipath:diagnostic_response_v2. It is built only
     * by sendResponseV2, and its constructor copies the array like the other three records.
     */
    public record ResponseV2Payload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<ResponseV2Payload> ID = new class_8710.class_9154<>(
            class_2960.method_60655("pv_multipath", "diagnostic_response_v2")
        );
        public static final class_9139<class_9129, ResponseV2Payload> CODEC =
            class_9139.method_56437(
                (payload, buffer) -> buffer.method_52983(payload.data),
                buffer -> new ResponseV2Payload(readRemaining(buffer))
            );

        public ResponseV2Payload {
            data = Arrays.copyOf(data, data.length);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
