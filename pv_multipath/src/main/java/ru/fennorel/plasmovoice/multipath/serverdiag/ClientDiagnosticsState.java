/*
 * Tracks the diagnostic state of one client UDP voice session: lifecycle stage, timestamps, flags,
 * ports, traffic counters and endpoint health, exported on demand as an immutable ClientSnapshot.
 * udpClientCreated starts a session by taking the next id from a sequence and resetting every
 * per-session field, then returns that id. Every later event method must pass the id back, and
 * events carrying any other id are dropped, so callbacks from an earlier session cannot overwrite
 * the current one. Every mutator and snapshot is synchronized, so a snapshot never mixes values
 * from a half-applied event.
 */
package ru.fennorel.plasmovoice.multipath.serverdiag;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.fennorel.plasmovoice.multipath.net.EndpointHealth;

import su.plo.voice.api.client.PlasmoVoiceClient;

public final class ClientDiagnosticsState {
    /**
     * Source of session ids; incrementAndGet makes the first id 1, so 0 never names a real
     * session, which sameSession and failure rely on.
     */
    private final AtomicLong sessionSequence = new AtomicLong();

    /**
     * Stays ADDON_INITIALIZING until addonInitialized is called; no event method accepts an id
     * before udpClientCreated.
     */
    private volatile ClientLifecycleState lifecycle = ClientLifecycleState.ADDON_INITIALIZING;
    private volatile long addonInitializedAtMillis;
    private volatile long sessionId;
    private volatile long lastUdpClientEventAtMillis;
    private volatile long connectCalledAtMillis;
    private volatile long socketOpenedAtMillis;
    private volatile long firstValidResponseAtMillis;
    private volatile long lastValidResponseAtMillis;
    private volatile long lastCloseAtMillis;
    private volatile String lastCloseReason = "";
    private volatile String lastFailureStage = "";
    private volatile String lastFailureMessage = "";
    private volatile boolean socketOpen;
    private volatile boolean connected;
    private volatile boolean timedOut;
    private volatile boolean scanRunning;
    private volatile int socketLocalPort;
    private volatile int manualPort;
    private volatile int selectedPort;
    /**
     * -1 marks "no keep-alive age reported yet"; udpClientCreated restores it for each new
     * session.
     */
    private volatile long keepAliveAgeMillis = -1L;
    private volatile long localSendAttempts;
    private volatile long localSendSuccesses;
    private volatile long localSendFailures;
    private volatile long datagramsReceived;
    private volatile long unknownSourceDatagrams;
    private volatile long decodeFailures;
    private volatile long secretMismatches;
    private volatile long validPackets;
    /**
     * Always replaced with an immutable list, never mutated in place, so handing it to a snapshot
     * cannot expose later changes.
     */
    private volatile List<EndpointHealth.EndpointSnapshot> endpoints = List.of();

    /**
     * Not tied to a session, so no id check; its timestamp and the sequence are the only values
     * that survive udpClientCreated.
     */
    public synchronized void addonInitialized() {
        this.addonInitializedAtMillis = System.currentTimeMillis();
        this.lifecycle = ClientLifecycleState.WAITING_FOR_PLASMO_SESSION;
    }

    /**
     * Everything except addonInitializedAtMillis and the sequence is reset, so timestamps read 0
     * until their event happens in this session. For example, a first call returns 1 and a second
     * returns 2, after which events still tagged 1 are ignored.
     */
    public synchronized long udpClientCreated() {
        this.sessionId = this.sessionSequence.incrementAndGet();
        this.lastUdpClientEventAtMillis = System.currentTimeMillis();
        this.connectCalledAtMillis = 0L;
        this.socketOpenedAtMillis = 0L;
        this.firstValidResponseAtMillis = 0L;
        this.lastValidResponseAtMillis = 0L;
        this.lastCloseAtMillis = 0L;
        this.lastCloseReason = "";
        this.lastFailureStage = "";
        this.lastFailureMessage = "";
        this.socketOpen = false;
        this.connected = false;
        this.timedOut = false;
        this.scanRunning = false;
        this.socketLocalPort = 0;
        this.manualPort = 0;
        this.selectedPort = 0;
        this.keepAliveAgeMillis = -1L;
        this.localSendAttempts = 0L;
        this.localSendSuccesses = 0L;
        this.localSendFailures = 0L;
        this.datagramsReceived = 0L;
        this.unknownSourceDatagrams = 0L;
        this.decodeFailures = 0L;
        this.secretMismatches = 0L;
        this.validPackets = 0L;
        this.endpoints = List.of();
        this.lifecycle = ClientLifecycleState.UDP_CLIENT_CREATED;
        return this.sessionId;
    }

    /**
     * The connect timestamp is stamped here rather than at creation, so the gap between the two
     * shows how long the client waited before resolving endpoints.
     */
    public synchronized void resolving(long sessionId) {
        if (!sameSession(sessionId)) {
            return;
        }
        this.connectCalledAtMillis = System.currentTimeMillis();
        this.lifecycle = ClientLifecycleState.RESOLVING_ENDPOINTS;
    }

    public synchronized void socketOpened(long sessionId, int localPort) {
        if (!sameSession(sessionId)) {
            return;
        }
        this.socketOpenedAtMillis = System.currentTimeMillis();
        this.socketLocalPort = localPort;
        this.socketOpen = true;
        this.lifecycle = ClientLifecycleState.SOCKET_OPEN;
    }

    public synchronized void probing(long sessionId) {
        if (!sameSession(sessionId)) {
            return;
        }
        // Keeps an already connected session from dropping back to PROBING, and a timed-out one
        // at DEGRADED or RECOVERING instead of claiming CONNECTED.
        if (!connected) {
            this.lifecycle = ClientLifecycleState.PROBING;
        } else if (!timedOut) {
            this.lifecycle = ClientLifecycleState.CONNECTED;
        }
    }

    /**
     * A connect counts as a valid response. The first-response time is set only while it is still
     * 0, that is, once per session. Clearing timedOut moves a DEGRADED or RECOVERING session back
     * to CONNECTED.
     */
    public synchronized void connected(long sessionId, int selectedPort) {
        if (!sameSession(sessionId)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (firstValidResponseAtMillis == 0L) {
            firstValidResponseAtMillis = now;
        }
        lastValidResponseAtMillis = now;
        this.selectedPort = selectedPort;
        this.connected = true;
        this.timedOut = false;
        this.socketOpen = true;
        this.lifecycle = ClientLifecycleState.CONNECTED;
    }

    /**
     * Updates response times and the local packet count but leaves the lifecycle alone; the next
     * counters call overwrites validPackets with the reported total.
     */
    public synchronized void validPacket(long sessionId) {
        if (!sameSession(sessionId)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (firstValidResponseAtMillis == 0L) {
            firstValidResponseAtMillis = now;
        }
        lastValidResponseAtMillis = now;
        validPackets++;
    }

    /**
     * true always forces DEGRADED, even before a connection. false restores CONNECTED only if
     * already connected; otherwise the lifecycle stays where it was, such as PROBING.
     */
    public synchronized void timedOut(long sessionId, boolean value) {
        if (!sameSession(sessionId)) {
            return;
        }
        this.timedOut = value;
        if (value) {
            this.lifecycle = ClientLifecycleState.DEGRADED;
        } else if (connected) {
            this.lifecycle = ClientLifecycleState.CONNECTED;
        }
    }

    /**
     * Setting timedOut keeps a later probing call from reporting CONNECTED. Only connected or
     * timedOut(false) clears it.
     */
    public synchronized void recovering(long sessionId, String reason) {
        if (!sameSession(sessionId)) {
            return;
        }
        this.timedOut = true;
        this.lifecycle = ClientLifecycleState.RECOVERING;
        this.lastFailureStage = "UDP_RECOVERY";
        this.lastFailureMessage = safe(reason);
    }

    public synchronized void scanRunning(long sessionId, boolean value) {
        if (!sameSession(sessionId)) {
            return;
        }
        this.scanRunning = value;
    }

    /**
     * Overwrites counters and flags with absolute values, not deltas, as reported by the caller.
     * The lifecycle is deliberately left unchanged, even when the connected or timedOut flags
     * flip.
     */
    public synchronized void counters(
            long sessionId,
            long attempts,
            long successes,
            long failures,
            long received,
            long unknownSource,
            long decodeFailures,
            long mismatches,
            long validPackets,
            long keepAliveAge,
            boolean open,
            boolean connected,
            boolean timedOut,
            boolean scanRunning,
            int localPort,
            int manualPort,
            int selectedPort,
            List<EndpointHealth.EndpointSnapshot> endpoints
    ) {
        if (!sameSession(sessionId)) {
            return;
        }
        localSendAttempts = attempts;
        localSendSuccesses = successes;
        localSendFailures = failures;
        datagramsReceived = received;
        unknownSourceDatagrams = unknownSource;
        this.decodeFailures = decodeFailures;
        secretMismatches = mismatches;
        this.validPackets = validPackets;
        keepAliveAgeMillis = keepAliveAge;
        socketOpen = open;
        this.connected = connected;
        this.timedOut = timedOut;
        this.scanRunning = scanRunning;
        socketLocalPort = localPort;
        this.manualPort = manualPort;
        this.selectedPort = selectedPort;
        // List.copyOf rejects a null list or null elements with NullPointerException, which aborts
        // the whole update; the fields assigned above it keep their new values.
        this.endpoints = List.copyOf(endpoints);
    }

    /**
     * Unlike the other events, id 0 is accepted, so a failure before any session exists is still
     * recorded. A nonzero id must match the current session. Flags and counters are untouched; a
     * null throwable is recorded as "unknown failure".
     */
    public synchronized void failure(long sessionId, String stage, Throwable throwable) {
        if (sessionId != 0L && !sameSession(sessionId)) {
            return;
        }
        this.lifecycle = ClientLifecycleState.FAILED;
        this.lastFailureStage = safe(stage);
        this.lastFailureMessage = safe(throwable == null ? "unknown failure" : throwable.toString());
    }

    /**
     * timedOut is not cleared here. The id stays current, so events for it still apply until the
     * next udpClientCreated.
     */
    public synchronized void closed(long sessionId, String reason) {
        if (!sameSession(sessionId)) {
            return;
        }
        this.lastCloseAtMillis = System.currentTimeMillis();
        this.lastCloseReason = safe(reason);
        this.socketOpen = false;
        this.connected = false;
        this.scanRunning = false;
        this.lifecycle = ClientLifecycleState.CLOSED;
    }

    /**
     * Combines this object's fields with live queries on the Plasmo Voice client. Each query group
     * is wrapped so any exception leaves its flags false. A null client gives false for all three.
     * If getClient throws, managerConnected is never evaluated and stays false.
     * activeClientPresent comes straight from the caller.
     */
    public synchronized ClientSnapshot snapshot(PlasmoVoiceClient client, boolean activeClientPresent) {
        boolean voiceDisabled = false;
        boolean managerClientPresent = false;
        boolean managerConnected = false;
        try {
            voiceDisabled = client != null && client.getConfig().getVoice().getDisabled().value();
        } catch (Exception ignored) {
        }
        try {
            managerClientPresent = client != null && client.getUdpClientManager().getClient().isPresent();
            managerConnected = client != null && client.getUdpClientManager().isConnected();
        } catch (Exception ignored) {
        }
        return new ClientSnapshot(
                lifecycle.name(),
                voiceDisabled,
                managerClientPresent,
                managerConnected,
                activeClientPresent,
                socketOpen,
                connected,
                timedOut,
                scanRunning,
                sessionId,
                addonInitializedAtMillis,
                lastUdpClientEventAtMillis,
                connectCalledAtMillis,
                socketOpenedAtMillis,
                firstValidResponseAtMillis,
                lastValidResponseAtMillis,
                lastCloseAtMillis,
                keepAliveAgeMillis,
                socketLocalPort,
                manualPort,
                selectedPort,
                localSendAttempts,
                localSendSuccesses,
                localSendFailures,
                datagramsReceived,
                unknownSourceDatagrams,
                decodeFailures,
                secretMismatches,
                validPackets,
                lastCloseReason,
                lastFailureStage,
                lastFailureMessage,
                List.copyOf(endpoints)
        );
    }

    /**
     * Also rejects 0, so before the first udpClientCreated (sessionId still 0) a caller passing 0
     * cannot match.
     */
    private boolean sameSession(long sessionId) {
        return sessionId == this.sessionId && sessionId != 0L;
    }

    /**
     * Removes line breaks so the text stays on one line, trims it and caps it at 240 chars. For
     * example, "  a\nb " becomes "a b", and null becomes "".
     */
    private static String safe(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.length() <= 240 ? normalized : normalized.substring(0, 240);
    }

    /**
     * Component order matches the field order written by DiagnosticProtocol.encodeResponseV2,
     * which keeps the encoder easy to check against it.
     */
    public record ClientSnapshot(
            String lifecycle,
            boolean voiceDisabled,
            boolean managerClientPresent,
            boolean managerConnected,
            boolean activeClientPresent,
            boolean socketOpen,
            boolean connected,
            boolean timedOut,
            boolean scanRunning,
            long sessionId,
            long addonInitializedAtMillis,
            long lastUdpClientEventAtMillis,
            long connectCalledAtMillis,
            long socketOpenedAtMillis,
            long firstValidResponseAtMillis,
            long lastValidResponseAtMillis,
            long lastCloseAtMillis,
            long keepAliveAgeMillis,
            int socketLocalPort,
            int manualPort,
            int selectedPort,
            long localSendAttempts,
            long localSendSuccesses,
            long localSendFailures,
            long datagramsReceived,
            long unknownSourceDatagrams,
            long decodeFailures,
            long secretMismatches,
            long validPackets,
            String lastCloseReason,
            String lastFailureStage,
            String lastFailureMessage,
            List<EndpointHealth.EndpointSnapshot> endpoints
    ) {
    }
}
