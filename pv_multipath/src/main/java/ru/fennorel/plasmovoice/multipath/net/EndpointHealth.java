/*
 * Tracks how reachable one endpoint is, both per probe round and as a running live state. A caller
 * opens a round with beginMeasurement(id), reports probeSent and sendFailed for that id, feeds
 * validResponse as replies arrive, and closes the round with finishMeasurement, which classifies
 * it and stores a snapshot; an id other than the open round's is ignored for round data. Each
 * reply is paired with the oldest outstanding probe timestamp, and the round-trip time is the
 * median of those samples. Mutators are synchronized, and the live fields are volatile so their
 * getters read them without locking.
 */
package ru.fennorel.plasmovoice.multipath.net;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.fennorel.plasmovoice.multipath.config.MultipathConfig;

public final class EndpointHealth {

    /**
     * The median uses at most the last nine samples; the pending queue keeps at most sixteen send
     * timestamps and drops the oldest first.
     */
    private static final int MAX_RTT_SAMPLES = 9;
    private static final int MAX_PENDING_PROBES = 16;

    private final MultipathConfig.EndpointSpec spec;
    private final InetSocketAddress address;

    private volatile EndpointStatus liveStatus;
    private volatile long lastResponseMillis;
    private volatile long liveRoundTripMillis = -1L;
    private volatile int failedChecks;
    private volatile long totalProbesSent;
    private volatile long totalValidResponses;
    private volatile String lastError = "";
    private volatile long lastErrorMillis;

    /**
     * The open round, or null between finishMeasurement and the next beginMeasurement;
     * lastSnapshot holds the last finished round's result.
     */
    private Measurement measurement;
    private EndpointSnapshot lastSnapshot;

    public EndpointHealth(MultipathConfig.EndpointSpec spec, InetSocketAddress address) {
        this.spec = Objects.requireNonNull(spec, "spec");
        this.address = Objects.requireNonNull(address, "address");
        this.liveStatus = EndpointStatus.UNKNOWN;
        this.lastSnapshot = emptySnapshot(EndpointStatus.UNKNOWN, "");
    }

    /**
     * Creates an entry with no address whose status is RESOLVE_FAILED; beginMeasurement and
     * finishMeasurement on it only refresh a RESOLVE_FAILED snapshot.
     */
    private EndpointHealth(MultipathConfig.EndpointSpec spec, String resolutionError) {
        this.spec = Objects.requireNonNull(spec, "spec");
        this.address = null;
        this.liveStatus = EndpointStatus.RESOLVE_FAILED;
        this.lastError = safeError(resolutionError);
        this.lastErrorMillis = System.currentTimeMillis();
        this.lastSnapshot = emptySnapshot(EndpointStatus.RESOLVE_FAILED, lastError);
    }

    public static EndpointHealth resolutionFailure(MultipathConfig.EndpointSpec spec, Throwable error) {
        return new EndpointHealth(spec, error == null ? "DNS resolution failed" : error.toString());
    }

    public MultipathConfig.EndpointSpec spec() {
        return spec;
    }

    public Optional<InetSocketAddress> address() {
        return Optional.ofNullable(address);
    }

    public EndpointStatus liveStatus() {
        return liveStatus;
    }

    public long lastResponseMillis() {
        return lastResponseMillis;
    }

    public long liveRoundTripMillis() {
        return liveRoundTripMillis;
    }

    public int failedChecks() {
        return failedChecks;
    }

    public boolean isLiveAvailable() {
        return liveStatus == EndpointStatus.REACHABLE || liveStatus == EndpointStatus.ACTIVE;
    }

    /**
     * Replaces any open round, discarding its pending probes and samples.
     */
    public synchronized void beginMeasurement(long id) {
        if (address == null) {
            lastSnapshot = emptySnapshot(EndpointStatus.RESOLVE_FAILED, lastError);
            measurement = null;
            return;
        }
        measurement = new Measurement(id);
    }

    /**
     * The cumulative total counts every send, even for a stale id, while the round counters count
     * only sends of the open round.
     */
    public synchronized void probeSent(long id) {
        totalProbesSent++;
        Measurement active = measurement;
        if (active == null || active.id != id) return;
        active.probesSent++;
        active.pendingProbeNanos.addLast(System.nanoTime());
        while (active.pendingProbeNanos.size() > MAX_PENDING_PROBES) {
            active.pendingProbeNanos.removeFirst();
        }
    }

    /**
     * Live status becomes SEND_FAILED only when the endpoint is not REACHABLE or ACTIVE, so one
     * failed send doesn't demote a working endpoint.
     */
    public synchronized void sendFailed(long id, Throwable error) {
        String message = safeError(error == null ? "UDP send failed" : error.toString());
        lastError = message;
        lastErrorMillis = System.currentTimeMillis();
        Measurement active = measurement;
        if (active != null && active.id == id) {
            active.sendFailures++;
            active.lastError = message;
        }
        if (!isLiveAvailable()) {
            liveStatus = EndpointStatus.SEND_FAILED;
        }
    }

    /**
     * Any valid reply clears the failure count and error and sets the live status, whether or not
     * a round is open. A reply with no pending probe to pair with adds no sample and does not
     * count toward the round's validResponses.
     */
    public synchronized void validResponse(boolean active) {
        long now = System.nanoTime();
        long epoch = System.currentTimeMillis();
        totalValidResponses++;
        lastResponseMillis = epoch;
        failedChecks = 0;
        lastError = "";
        lastErrorMillis = 0L;
        liveStatus = active ? EndpointStatus.ACTIVE : EndpointStatus.REACHABLE;

        Measurement current = measurement;
        if (current != null && !current.pendingProbeNanos.isEmpty()) {
            long sentAt = current.pendingProbeNanos.removeFirst();
            // A probe answered 35.7 ms after sending gives a 35 ms sample, since integer division
            // truncates; max keeps the result from going negative.
            long sample = Math.max(0L, (now - sentAt) / 1_000_000L);
            current.rttSamples.addLast(sample);
            while (current.rttSamples.size() > MAX_RTT_SAMPLES) {
                current.rttSamples.removeFirst();
            }
            current.validResponses++;
            current.lastResponseMillis = epoch;
            liveRoundTripMillis = median(current.rttSamples);
        }
    }

    /**
     * Finalizes the measurement with the given id. When updateLiveOnFailure is
     * false, a failed measurement leaves the live status untouched.
     */
    public synchronized EndpointSnapshot finishMeasurement(long id, boolean active, boolean updateLiveOnFailure) {
        // An unresolved endpoint reports RESOLVE_FAILED whatever the id.
        if (address == null) {
            lastSnapshot = emptySnapshot(EndpointStatus.RESOLVE_FAILED, lastError);
            return lastSnapshot;
        }

        Measurement current = measurement;
        // A stale or missing round returns the previous snapshot unchanged, so a late finish
        // cannot overwrite a newer result.
        if (current == null || current.id != id) return lastSnapshot;

        long rtt = median(current.rttSamples);
        EndpointStatus status;
        // Any matched reply means available; no probe sent and at least one send failure means
        // SEND_FAILED; anything else, such as three probes and no reply, is TIMED_OUT, and both
        // failures increment failedChecks.
        if (current.validResponses > 0) {
            status = active ? EndpointStatus.ACTIVE : EndpointStatus.REACHABLE;
            failedChecks = 0;
            liveStatus = status;
            liveRoundTripMillis = rtt;
        } else if (current.probesSent == 0 && current.sendFailures > 0) {
            status = EndpointStatus.SEND_FAILED;
            failedChecks++;
            if (updateLiveOnFailure) liveStatus = EndpointStatus.SEND_FAILED;
        } else {
            status = EndpointStatus.TIMED_OUT;
            failedChecks++;
            if (updateLiveOnFailure) liveStatus = EndpointStatus.TIMED_OUT;
        }

        // Age is -1 when no reply was matched in this round.
        long age = current.lastResponseMillis <= 0L ? -1L : Math.max(0L, System.currentTimeMillis() - current.lastResponseMillis);
        // Prefers the round's own error and falls back to the endpoint's last error.
        String error = current.lastError.isBlank() ? lastError : current.lastError;
        lastSnapshot = new EndpointSnapshot(spec.displayName(), status, rtt, age, current.probesSent,
                current.validResponses, failedChecks, safeError(error));
        // After this, replies add no RTT samples until beginMeasurement opens a new round.
        measurement = null;
        return lastSnapshot;
    }

    public synchronized void markActive() {
        liveStatus = EndpointStatus.ACTIVE;
    }

    public synchronized void markReachable() {
        liveStatus = EndpointStatus.REACHABLE;
    }

    /**
     * Unlike markActive and markReachable, this counts as a failed check.
     */
    public synchronized void markTimedOut() {
        failedChecks++;
        liveStatus = EndpointStatus.TIMED_OUT;
    }

    public synchronized EndpointSnapshot snapshot() {
        return lastSnapshot;
    }

    /**
     * Built fresh from the live fields with cumulative totals, whereas snapshot returns the last
     * finished round's result.
     */
    public synchronized EndpointSnapshot liveSnapshot() {
        long age = lastResponseMillis <= 0L ? -1L : Math.max(0L, System.currentTimeMillis() - lastResponseMillis);
        return new EndpointSnapshot(spec.displayName(), liveStatus, liveRoundTripMillis, age,
                saturatingInt(totalProbesSent), saturatingInt(totalValidResponses), failedChecks, safeError(lastError));
    }

    private EndpointSnapshot emptySnapshot(EndpointStatus status, String error) {
        return new EndpointSnapshot(spec.displayName(), status, -1L, -1L, 0, 0, failedChecks, safeError(error));
    }

    /**
     * 3_000_000_000 becomes Integer.MAX_VALUE, and negatives become 0.
     */
    private static int saturatingInt(long value) {
        return value >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, value);
    }

    /**
     * Sorts a copy: [30, 10, 20] gives 20, and [10, 20, 30, 40] gives (20 + 30) / 2 = 25; an empty
     * deque gives -1, meaning no RTT.
     */
    private static long median(ArrayDeque<Long> samples) {
        if (samples.isEmpty()) return -1L;
        List<Long> values = new ArrayList<>(samples);
        Collections.sort(values);
        int middle = values.size() / 2;
        if ((values.size() & 1) == 1) return values.get(middle);
        return (values.get(middle - 1) + values.get(middle)) / 2L;
    }

    /**
     * Replaces line breaks with spaces, trims, and cuts the text to 180 characters; null becomes
     * empty.
     */
    private static String safeError(String value) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= 180 ? clean : clean.substring(0, 180);
    }

    /**
     * Per-round state keyed by id and accessed only under the owning EndpointHealth's lock.
     */
    private static final class Measurement {
        private final long id;
        private final ArrayDeque<Long> pendingProbeNanos = new ArrayDeque<>();
        private final ArrayDeque<Long> rttSamples = new ArrayDeque<>();
        private int probesSent;
        private int validResponses;
        private int sendFailures;
        private long lastResponseMillis;
        private String lastError = "";

        private Measurement(long id) {
            this.id = id;
        }
    }

    public record EndpointSnapshot(
            String endpoint,
            EndpointStatus status,
            long roundTripMillis,
            long lastResponseAgeMillis,
            int probesSent,
            int validResponses,
            int failedChecks,
            String lastError
    ) {
        /**
         * Same rule as isLiveAvailable, applied to the snapshot's status.
         */
        public boolean available() {
            return status == EndpointStatus.REACHABLE || status == EndpointStatus.ACTIVE;
        }
    }
}
