/*
 * Sends Plasmo Voice UDP traffic over several candidate server routes. It probes each route with
 * ping packets and sends voice packets only through the route currently selected. connect resolves
 * the routes, opens one datagram socket and starts a receiver thread, plus a single-thread
 * scheduler that runs the 500 ms monitor and every probe, pin and discovery-finish task. Each
 * discovery burst or full diagnostic scan tags its pings with a fresh measurement id, collects
 * per-route snapshots and passes them to chooseBestEndpoint. That method keeps an available manual
 * port, fills an empty selection, or switches only when forced or for a clear round-trip gain.
 * close shuts down the scheduler and socket once; a closed client rejects any further connect.
 */
package ru.fennorel.plasmovoice.multipath.net;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_124;
import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;

import ru.fennorel.plasmovoice.multipath.PvMultipathClient;
import ru.fennorel.plasmovoice.multipath.config.MultipathConfig;

import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.source.ClientAudioSource;
import su.plo.voice.api.client.audio.source.ClientSelfSourceInfo;
import su.plo.voice.api.client.event.connection.UdpClientPacketReceivedEvent;
import su.plo.voice.api.client.event.connection.UdpClientPacketSendEvent;
import su.plo.voice.api.client.event.socket.UdpClientClosedEvent;
import su.plo.voice.api.client.event.socket.UdpClientConnectedEvent;
import su.plo.voice.api.client.event.socket.UdpClientTimedOutEvent;
import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.proto.packets.Packet;
import su.plo.voice.proto.packets.PacketDirection;
import su.plo.voice.proto.packets.udp.PacketUdp;
import su.plo.voice.proto.packets.udp.PacketUdpCodec;
import su.plo.voice.proto.packets.udp.bothbound.CustomPacket;
import su.plo.voice.proto.packets.udp.bothbound.PingPacket;
import su.plo.voice.proto.packets.udp.clientbound.ClientPacketUdpHandler;
import su.plo.voice.proto.packets.udp.clientbound.SelfAudioInfoPacket;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

public final class MultipathUdpClient implements UdpClient, ClientPacketUdpHandler {
    /**
     * One receive buffer sized to the 16-bit UDP length limit, so no datagram is cut short; the
     * loop reuses it for every receive.
     */
    private static final int RECEIVE_BUFFER_SIZE = 65_535;

    private final PlasmoVoiceClient voiceClient;
    private final MultipathConfig config;
    /**
     * Encoded into every outgoing packet and compared with every decoded incoming one; packets
     * carrying another secret are counted and dropped.
     */
    private final UUID secret;
    private final long sessionId;
    /**
     * A single thread, so probes, route pins, discovery finishes and monitor ticks never overlap
     * each other; the receiver and full diagnostic scans run on their own threads.
     */
    private final ScheduledExecutorService scheduler;

    /**
     * The two flags keep full scans and discovery bursts apart: each refuses to start while the
     * other is set, and isScanRunning reports either one.
     */
    private final AtomicBoolean scanRunning = new AtomicBoolean();
    private final AtomicBoolean discoveryRunning = new AtomicBoolean();
    /**
     * The first incrementAndGet yields 1, so measurement ids are never 0; sendEncoded treats id 0
     * as an ordinary send and then records nothing on the route.
     */
    private final AtomicLong measurementSequence = new AtomicLong();
    /**
     * Filled once in connect, in config order, and never reordered. Snapshot lists from
     * finishMeasurement line up with it index for index, and route numbers are index + 1.
     */
    private final List<EndpointHealth> endpoints = new ArrayList<>();

    /**
     * Lifetime counters, read only by publishDiagnostics.
     */
    private final AtomicLong localSendAttempts = new AtomicLong();
    private final AtomicLong localSendSuccesses = new AtomicLong();
    private final AtomicLong localSendFailures = new AtomicLong();
    private final AtomicLong datagramsReceived = new AtomicLong();
    private final AtomicLong unknownSourceDatagrams = new AtomicLong();
    private final AtomicLong decodeFailures = new AtomicLong();
    private final AtomicLong secretMismatches = new AtomicLong();
    private final AtomicLong validPackets = new AtomicLong();

    /**
     * Stays null until connect opens it, so the null checks elsewhere also mean "not started yet".
     */
    private volatile DatagramSocket socket;
    /**
     * The only route that carries sendPacket traffic, whose non-ping packets are handled, and
     * whose ping replies refresh keepAlive.
     */
    private volatile EndpointHealth selectedEndpoint;
    private volatile boolean closed;
    private volatile boolean connected;
    private volatile boolean timedOut;
    private volatile boolean hardTimeoutReported;
    /**
     * Time of the last ping reply from the selected route, or of the last activation;
     * monitorConnection measures silence from it.
     */
    private volatile long keepAlive = System.currentTimeMillis();
    /**
     * Starts at 0, so the first failover check is never held back by recoveryProbeIntervalMs.
     */
    private volatile long lastDiscoveryMillis;
    /**
     * Stays empty until the first burst or scan finishes; diagnosticSnapshot and
     * refreshDiagnostics fall back to live snapshots while it is empty.
     */
    private volatile List<EndpointHealth.EndpointSnapshot> lastDiagnosticSnapshots = List.of();

    public MultipathUdpClient(
            PlasmoVoiceClient voiceClient,
            MultipathConfig config,
            UUID secret,
            long sessionId
    ) {
        this.voiceClient = voiceClient;
        this.config = config;
        this.secret = secret;
        this.sessionId = sessionId;
        // Daemon thread, so a pending schedule never keeps the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "pv-multipath-monitor-" + sessionId);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * One-shot: a second call throws whether the client is running or closed. Each failure path
     * first closes with FAILED_TO_CONNECT, so listeners see the close event, and then throws.
     */
    public synchronized void connect(@NotNull String advertisedHost, int advertisedPort) {
        if (closed) throw new IllegalStateException("Client is closed and cannot be reused");
        if (socket != null) throw new IllegalStateException("Client is already started");

        PvMultipathClient.diagnostics().resolving(sessionId);
        resolveEndpoints(advertisedHost, advertisedPort);
        // Routes that fail to resolve still get entries, so the list is empty only when the config
        // produced no route specs at all.
        if (endpoints.isEmpty()) {
            IllegalStateException failure = new IllegalStateException("No valid UDP endpoints configured");
            PvMultipathClient.diagnostics().failure(sessionId, "RESOLVE_ENDPOINTS", failure);
            close(UdpClientClosedEvent.Reason.FAILED_TO_CONNECT);
            throw failure;
        }

        try {
            DatagramSocket datagramSocket = new DatagramSocket();
            // The 500 ms timeout wakes receiveLoop regularly to recheck closed even when no
            // traffic arrives; the timeout exception is swallowed there.
            datagramSocket.setSoTimeout(500);
            // 256 KiB socket buffers leave room for bursts of audio datagrams; the OS treats these
            // sizes as hints.
            datagramSocket.setReceiveBufferSize(262_144);
            datagramSocket.setSendBufferSize(262_144);
            socket = datagramSocket;
            PvMultipathClient.diagnostics().socketOpened(sessionId, datagramSocket.getLocalPort());
        } catch (SocketException exception) {
            PvMultipathClient.diagnostics().failure(sessionId, "OPEN_SOCKET", exception);
            close(UdpClientClosedEvent.Reason.FAILED_TO_CONNECT);
            throw new IllegalStateException("Failed to open UDP socket", exception);
        }

        // The receiver blocks in receive on its own daemon thread. The monitor starts 500 ms after
        // connect and repeats every 500 ms.
        Thread.ofPlatform()
                .name("pv-multipath-receiver-" + sessionId)
                .daemon(true)
                .start(this::receiveLoop);
        scheduler.scheduleAtFixedRate(this::monitorConnection, 500, 500, TimeUnit.MILLISECONDS);

        if (config.announceSelectionInChat) {
            PvMultipathClient.chat("Проверяем подключение...");
        }
        // announceFailure is true only for this first burst, so only the initial search posts a
        // chat notice with a retry button when no route is found.
        startDiscoveryBurst(true);
        publishDiagnostics();
        PvMultipathClient.LOGGER.info(
                "Probing {} Plasmo Voice UDP routes",
                endpoints.size()
        );
    }

    /**
     * A route that fails to resolve is kept as a resolutionFailure entry, so the list keeps the
     * config's order and the route still shows up in diagnostics.
     */
    private void resolveEndpoints(String advertisedHost, int advertisedPort) {
        for (MultipathConfig.EndpointSpec spec : config.resolveEndpoints(advertisedHost, advertisedPort)) {
            try {
                InetAddress address = InetAddress.getByName(spec.host());
                endpoints.add(new EndpointHealth(spec, new InetSocketAddress(address, spec.port())));
            } catch (Exception exception) {
                endpoints.add(EndpointHealth.resolutionFailure(spec, exception));
                PvMultipathClient.LOGGER.warn("Cannot resolve voice route {}", spec.displayName());
            }
        }
    }

    /**
     * Returns false when the client is closed or not started, a full scan is running, or another
     * burst already holds discoveryRunning. Otherwise it schedules discoveryRounds probe rounds
     * discoveryIntervalMs apart, then a finish task after the last round plus
     * initialSelectionWaitMs. With 3 rounds, 200 ms and a 1000 ms wait, probes go out at 0, 200
     * and 400 ms and the finish runs at 1400 ms. discoveryRunning stays set until finishDiscovery
     * clears it.
     */
    private boolean startDiscoveryBurst(boolean announceFailure) {
        if (closed || socket == null || scanRunning.get()) return false;
        if (!discoveryRunning.compareAndSet(false, true)) return false;

        long measurementId = measurementSequence.incrementAndGet();
        lastDiscoveryMillis = System.currentTimeMillis();
        // Every route starts the new measurement before any probe for it is scheduled.
        endpoints.forEach(endpoint -> endpoint.beginMeasurement(measurementId));
        PvMultipathClient.diagnostics().probing(sessionId);
        PvMultipathClient.diagnostics().scanRunning(sessionId, true);

        for (int round = 0; round < config.discoveryRounds; round++) {
            long delay = (long) round * config.discoveryIntervalMs;
            scheduler.schedule(() -> probeAllEndpoints(measurementId), delay, TimeUnit.MILLISECONDS);
        }

        long finishDelay = (long) (config.discoveryRounds - 1) * config.discoveryIntervalMs
                + config.initialSelectionWaitMs;
        scheduler.schedule(
                () -> finishDiscovery(measurementId, announceFailure),
                finishDelay,
                TimeUnit.MILLISECONDS
        );
        return true;
    }

    /**
     * Runs on the scheduler. forceBest is true when nothing is selected yet or the session is
     * timed out; then the fastest available route wins without needing the switchImprovementMs
     * margin. The finally clears discoveryRunning even if selection throws; otherwise no later
     * burst could start.
     */
    private void finishDiscovery(long measurementId, boolean announceFailure) {
        if (closed) {
            discoveryRunning.set(false);
            PvMultipathClient.diagnostics().scanRunning(sessionId, scanRunning.get());
            return;
        }

        try {
            EndpointHealth before = selectedEndpoint;
            List<EndpointHealth.EndpointSnapshot> snapshots =
                    finishMeasurement(measurementId, true);
            lastDiagnosticSnapshots = snapshots;
            EndpointHealth selected = chooseBestEndpoint(snapshots, before == null || timedOut);
            if (selected != null) pinSelectedRoute(selected);

            // selected is null only when nothing was selected before and this measurement gave
            // chooseBestEndpoint no route to pick; every other case falls back to the current
            // selection.
            if (selected == null && announceFailure && config.announceSelectionInChat) {
                PvMultipathClient.chat(
                        class_2561.method_43470("Не удалось найти рабочее подключение. ")
                                .method_27692(class_124.field_1061)
                                .method_10852(PvMultipathClient.commandButton(
                                        "Проверить ещё раз", "/pv check"))
                );
            }
            publishDiagnostics();
        } finally {
            discoveryRunning.set(false);
            PvMultipathClient.diagnostics().scanRunning(sessionId, scanRunning.get());
        }
    }

    private void probeAllEndpoints(long measurementId) {
        if (closed) return;
        EndpointHealth selected = selectedEndpoint;

        // The currently selected route is probed last.
        for (EndpointHealth endpoint : endpoints) {
            if (endpoint == selected) continue;
            sendProbe(endpoint, measurementId);
        }
        if (selected != null) sendProbe(selected, measurementId);
    }

    private void sendProbe(EndpointHealth endpoint, long measurementId) {
        // Probe pings carry the route's configured host and port. The nonzero measurementId makes
        // sendEncoded record probeSent or sendFailed on that route.
        sendEncoded(new PingPacket(endpoint.spec().host(), endpoint.spec().port()), endpoint, measurementId);
    }

    /**
     * Runs every 500 ms and compares silence since keepAlive with three thresholds. Silence past
     * failoverStartMs starts a recovery burst, at most once per recoveryProbeIntervalMs since the
     * last discovery and never during a scan or burst. Past softTimeoutMs the session is flagged
     * timed out; past hardTimeoutMs it logs once and may close. With, say, failover 3000, soft
     * 5000 and a 5000 ms interval, a burst starts at 3 s of silence, the timeout flag is raised at
     * 5 s, and the next burst comes no sooner than 8 s.
     */
    private void monitorConnection() {
        if (closed) return;

        long now = System.currentTimeMillis();
        // Clamped to zero in case the wall clock steps back behind keepAlive.
        long silence = Math.max(0L, now - keepAlive);

        if (silence >= config.failoverStartMs
                && now - lastDiscoveryMillis >= config.recoveryProbeIntervalMs
                && !scanRunning.get()
                && !discoveryRunning.get()) {
            EndpointHealth current = selectedEndpoint;
            if (current != null) current.markTimedOut();
            startDiscoveryBurst(false);
        }

        // setTimedOut acts only on a change, so calling it on every tick costs nothing. It returns
        // to false once a ping reply or an activation resets keepAlive.
        setTimedOut(silence >= config.softTimeoutMs);

        if (silence >= config.hardTimeoutMs) {
            // handlePing and activateEndpoint reset this flag, so the warning appears once per
            // outage.
            if (!hardTimeoutReported) {
                hardTimeoutReported = true;
                PvMultipathClient.LOGGER.warn(
                        "All configured UDP routes are silent; keeping session alive and continuing recovery"
                );
                PvMultipathClient.diagnostics().recovering(
                        sessionId,
                        "No valid UDP keepalive for " + silence + " ms; automatic recovery continues"
                );
            }
            // With closeOnHardTimeout off, the session stays open and further ticks keep launching
            // recovery bursts for as long as the silence lasts.
            if (config.closeOnHardTimeout) {
                close(UdpClientClosedEvent.Reason.TIMED_OUT);
                return;
            }
        }
        publishDiagnostics();
    }

    @Override
    public void sendPacket(Packet<?> packet) {
        if (closed || socket == null) return;
        UdpClientPacketSendEvent event = new UdpClientPacketSendEvent(this, packet);
        if (!voiceClient.getEventBus().fire(event)) return;
        EndpointHealth destination = selectedEndpoint;
        if (destination == null) return;
        sendEncoded(event.getPacket(), destination, 0L);
    }

    /**
     * Skips the send event and goes to the given route whether or not it is selected; used for
     * pings.
     */
    private void sendDirect(Packet<?> packet, EndpointHealth endpoint) {
        if (closed || socket == null) return;
        sendEncoded(packet, endpoint, 0L);
    }

    /**
     * Returns true only when the socket accepted the datagram. localSendAttempts counts only
     * packets that encoded, while localSendFailures also counts encode failures. So failures equal
     * attempts minus successes plus encode failures: 10 attempts, 8 successes and 1 encode error
     * give 3 failures. An unresolved route touches no counter.
     */
    private boolean sendEncoded(Packet<?> packet, EndpointHealth endpoint, long measurementId) {
        if (closed || socket == null) return false;

        Optional<InetSocketAddress> destination = endpoint.address();
        if (destination.isEmpty()) {
            if (measurementId != 0L) {
                endpoint.sendFailed(measurementId, new IOException("Route is unresolved"));
            }
            return false;
        }

        byte[] encoded;
        try {
            encoded = PacketUdpCodec.encode(packet, secret);
        } catch (Exception exception) {
            localSendFailures.incrementAndGet();
            if (measurementId != 0L) endpoint.sendFailed(measurementId, exception);
            PvMultipathClient.diagnostics().failure(sessionId, "ENCODE_UDP", exception);
            return false;
        }
        if (encoded == null) {
            localSendFailures.incrementAndGet();
            if (measurementId != 0L) {
                endpoint.sendFailed(measurementId, new IOException("PacketUdpCodec returned null"));
            }
            return false;
        }

        localSendAttempts.incrementAndGet();
        try {
            socket.send(new DatagramPacket(encoded, encoded.length, destination.get()));
            localSendSuccesses.incrementAndGet();
            if (measurementId != 0L) endpoint.probeSent(measurementId);
            return true;
        } catch (IOException exception) {
            localSendFailures.incrementAndGet();
            if (measurementId != 0L) endpoint.sendFailed(measurementId, exception);
            // A send that overlaps close fails on the closed socket; that failure is not logged.
            if (!closed) {
                PvMultipathClient.LOGGER.debug(
                        "Failed to send UDP packet to route {}",
                        routeNumber(endpoint),
                        exception
                );
            }
            return false;
        }
    }

    /**
     * A new DatagramPacket is made each pass because receive shrinks a packet's length to the
     * datagram it got. A SocketException, including the one close causes by closing the socket,
     * ends the loop; it is reported and closes the client only if the client was still open. Any
     * other exception is counted as a decode failure and the loop goes on.
     */
    private void receiveLoop() {
        byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];
        while (!closed) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                datagramsReceived.incrementAndGet();
                handleDatagram(datagram);
            } catch (SocketTimeoutException ignored) {
            } catch (SocketException exception) {
                if (!closed) {
                    PvMultipathClient.LOGGER.warn("Voice UDP socket failed", exception);
                    PvMultipathClient.diagnostics().failure(sessionId, "RECEIVE_SOCKET", exception);
                    close(UdpClientClosedEvent.Reason.FAILED_TO_CONNECT);
                }
                return;
            } catch (Exception exception) {
                decodeFailures.incrementAndGet();
                PvMultipathClient.LOGGER.warn("Failed to process voice UDP packet", exception);
            }
        }
    }

    /**
     * Filters in order: unknown sender, undecodable or empty decode, secret mismatch; each is
     * counted on its own and the datagram dropped. Pings from any known route are handled, but
     * other packets only from the selected route, so audio arriving on a backup route is
     * discarded.
     */
    private void handleDatagram(DatagramPacket datagram) throws IOException {
        InetSocketAddress sender = (InetSocketAddress) datagram.getSocketAddress();
        EndpointHealth endpoint = findEndpoint(sender).orElse(null);
        if (endpoint == null) {
            unknownSourceDatagrams.incrementAndGet();
            return;
        }

        // Copies exactly the received bytes, because the next receive overwrites the shared
        // buffer.
        byte[] data = new byte[datagram.getLength()];
        System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, datagram.getLength());
        Optional<PacketUdp> decoded;
        try {
            decoded = PacketUdpCodec.decode(ByteStreams.newDataInput(data), PacketDirection.CLIENT);
        } catch (Exception exception) {
            decodeFailures.incrementAndGet();
            return;
        }
        if (decoded.isEmpty()) {
            decodeFailures.incrementAndGet();
            return;
        }
        if (!secret.equals(decoded.get().getSecret())) {
            secretMismatches.incrementAndGet();
            return;
        }
        validPackets.incrementAndGet();
        PvMultipathClient.diagnostics().validPacket(sessionId);

        Packet<?> packet = decoded.get().getPacketUntyped();
        UdpClientPacketReceivedEvent event = new UdpClientPacketReceivedEvent(this, packet);
        if (!voiceClient.getEventBus().fire(event)) return;

        if (packet instanceof PingPacket) {
            handlePing(endpoint);
        } else if (endpoint == selectedEndpoint) {
            handleClientPacket(packet);
        }
    }

    /** @noinspection unchecked, rawtypes */
    private void handleClientPacket(Packet<?> packet) {
        ((Packet) packet).handle(this);
    }

    /**
     * Every reply counts as a valid response for its route. Only replies from the selected route
     * refresh keepAlive, clear the timeout and echo a plain ping back on the same route; replies
     * from other routes only update their statistics.
     */
    private void handlePing(EndpointHealth endpoint) {
        boolean active = endpoint == selectedEndpoint;
        endpoint.validResponse(active);
        if (!active) return;

        keepAlive = System.currentTimeMillis();
        hardTimeoutReported = false;
        setTimedOut(false);
        PvMultipathClient.diagnostics().connected(sessionId, endpoint.spec().port());
        sendDirect(new PingPacket(), endpoint);
    }

    /**
     * Synchronized, like useRoute, usePort and activateEndpoint, so manual and automatic selection
     * never interleave. Steps: an available manual port wins; otherwise the best available route
     * by compareSnapshots is found; with none, the current one is kept. A missing or unavailable
     * current route is replaced, an equal one is kept, and a different best replaces it only when
     * forced or clearly better.
     */
    private synchronized EndpointHealth chooseBestEndpoint(
            List<EndpointHealth.EndpointSnapshot> measurement,
            boolean forceBest
    ) {
        // The snapshot list must line up with endpoints index for index; otherwise the current
        // selection is kept.
        if (measurement.size() != endpoints.size()) return selectedEndpoint;

        if (config.manualPort != 0) {
            EndpointHealth manual = endpointForAvailablePort(config.manualPort, measurement);
            if (manual != null) {
                activateEndpoint(manual);
                return manual;
            }

            // The manual port is unavailable, so fall back to automatic selection.
            config.manualPort = 0;
            config.save(PvMultipathClient.LOGGER);
            if (config.announceSelectionInChat) {
                PvMultipathClient.chat("Выбранное вручную подключение недоступно. Включён автовыбор.");
            }
        }

        EndpointHealth best = null;
        EndpointHealth.EndpointSnapshot bestSnapshot = null;
        for (int index = 0; index < measurement.size(); index++) {
            EndpointHealth.EndpointSnapshot snapshot = measurement.get(index);
            if (!snapshot.available()) continue;
            // Strict < keeps the earlier route in config order when two compare equal.
            if (bestSnapshot == null
                    || compareSnapshots(snapshot, bestSnapshot) < 0) {
                bestSnapshot = snapshot;
                best = endpoints.get(index);
            }
        }
        if (best == null) return selectedEndpoint;

        EndpointHealth current = selectedEndpoint;
        EndpointHealth.EndpointSnapshot currentSnapshot = current == null
                ? null
                : snapshotFor(current, measurement);
        if (current == null || currentSnapshot == null || !currentSnapshot.available()) {
            activateEndpoint(best);
            return best;
        }

        if (best == current) {
            current.markActive();
            pinSelectedRoute(current);
            return current;
        }

        long currentRtt = currentSnapshot.roundTripMillis();
        long bestRtt = bestSnapshot.roundTripMillis();
        // && binds tighter than ||. Switching is warranted when the current route has no RTT, or
        // the best has one and beats the current by more than switchImprovementMs. With a 30 ms
        // margin and a current RTT of 100: a best of 65 switches (95 < 100), a best of 75 does not
        // (105).
        boolean clearlyBetter =
                currentRtt < 0
                        || bestRtt >= 0
                        && bestRtt + config.switchImprovementMs < currentRtt;
        if (!forceBest && !clearlyBetter) {
            current.markActive();
            pinSelectedRoute(current);
            return current;
        }

        activateEndpoint(best);
        return best;
    }

    /**
     * A negative RTT (none measured) ranks as Long.MAX_VALUE, after every measured route. Ties go
     * to more validResponses because the arguments are swapped: two unmeasured routes with 3 and 1
     * responses rank the 3 first.
     */
    private static int compareSnapshots(
            EndpointHealth.EndpointSnapshot left,
            EndpointHealth.EndpointSnapshot right
    ) {
        long leftRtt = left.roundTripMillis() < 0 ? Long.MAX_VALUE : left.roundTripMillis();
        long rightRtt = right.roundTripMillis() < 0 ? Long.MAX_VALUE : right.roundTripMillis();
        int byRtt = Long.compare(leftRtt, rightRtt);
        if (byRtt != 0) return byRtt;
        return Integer.compare(right.validResponses(), left.validResponses());
    }

    /**
     * Returns the first route in config order with this port that is available in the given
     * measurement, or null.
     */
    private EndpointHealth endpointForAvailablePort(
            int port,
            List<EndpointHealth.EndpointSnapshot> measurement
    ) {
        for (int index = 0; index < endpoints.size(); index++) {
            EndpointHealth endpoint = endpoints.get(index);
            if (endpoint.spec().port() == port && measurement.get(index).available()) {
                return endpoint;
            }
        }
        return null;
    }

    private EndpointHealth.EndpointSnapshot snapshotFor(
            EndpointHealth endpoint,
            List<EndpointHealth.EndpointSnapshot> measurement
    ) {
        int index = endpoints.indexOf(endpoint);
        return index < 0 ? null : measurement.get(index);
    }

    /**
     * The previous route is demoted to reachable only if it was ACTIVE. keepAlive is reset so the
     * new route gets a full silence window before failover triggers again. UdpClientConnectedEvent
     * fires only on the first activation. The log and chat run only when the route really changes,
     * with previous == null choosing the first-connect message over the recovery message.
     */
    private synchronized void activateEndpoint(EndpointHealth endpoint) {
        EndpointHealth previous = selectedEndpoint;
        if (previous != null
                && previous != endpoint
                && previous.liveStatus() == EndpointStatus.ACTIVE) {
            previous.markReachable();
        }

        selectedEndpoint = endpoint;
        endpoint.markActive();
        keepAlive = System.currentTimeMillis();
        hardTimeoutReported = false;
        setTimedOut(false);
        pinSelectedRoute(endpoint);

        if (!connected) {
            connected = true;
            voiceClient.getEventBus().fire(new UdpClientConnectedEvent(this));
        }
        PvMultipathClient.diagnostics().connected(sessionId, endpoint.spec().port());

        if (previous != endpoint) {
            int route = routeNumber(endpoint);
            long rtt = endpoint.liveRoundTripMillis();
            PvMultipathClient.LOGGER.info("Selected voice route {} ({} ms)", route, rtt);
            if (config.announceSelectionInChat) {
                String quality = qualityName(rtt);
                String message = previous == null
                        ? "Голосовой чат подключён. Качество: " + quality + latencySuffix(rtt) + "."
                        : "Соединение голосового чата восстановлено. Качество: "
                        + quality + latencySuffix(rtt) + ".";
                PvMultipathClient.chat(message);
            }
        }
    }

    /**
     * Schedules the first ping at once and the rest every routePinIntervalMs: 3 attempts at 1000
     * ms go out at 0, 1000 and 2000 ms. Each task checks the selection when it runs, so pings
     * queued for a replaced route are skipped.
     */
    private void pinSelectedRoute(EndpointHealth endpoint) {
        // Ping the route routePinAttempts times, while it stays selected.
        for (int attempt = 0; attempt < config.routePinAttempts; attempt++) {
            long delay = (long) attempt * config.routePinIntervalMs;
            scheduler.schedule(() -> {
                if (!closed && selectedEndpoint == endpoint) {
                    sendDirect(new PingPacket(endpoint.spec().host(), endpoint.spec().port()), endpoint);
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Matches on exact IP address and port; if two routes resolve to the same pair, the first in
     * list order receives the datagram.
     */
    private Optional<EndpointHealth> findEndpoint(InetSocketAddress sender) {
        return endpoints.stream()
                .filter(endpoint -> endpoint.address().isPresent())
                .filter(endpoint -> endpoint.address().get().getPort() == sender.getPort())
                .filter(endpoint -> endpoint.address().get().getAddress().equals(sender.getAddress()))
                .findFirst();
    }

    public boolean startFullDiagnosticScan() {
        return startFullDiagnosticScan(null);
    }

    /**
     * Refused when the client is closed or not started, a burst is running, or another scan holds
     * scanRunning. On a virtual thread it sends discoveryRounds rounds spaced by sleeping, then
     * waits until diagnosticEndpointTimeoutMs has passed since the start. With 3 rounds, 200 ms
     * and a 2000 ms timeout, probes go out near 0, 200 and 400 ms, then it sleeps about 1600 ms.
     * completion runs in the finally in every outcome.
     */
    public boolean startFullDiagnosticScan(Runnable completion) {
        if (closed || socket == null || discoveryRunning.get() || !scanRunning.compareAndSet(false, true)) {
            return false;
        }

        long measurementId = measurementSequence.incrementAndGet();
        PvMultipathClient.diagnostics().scanRunning(sessionId, true);
        Thread.ofVirtual().name("pv-multipath-diagnostic-" + sessionId).start(() -> {
            PvMultipathClient.chat("Проверяем все доступные подключения...");
            endpoints.forEach(endpoint -> endpoint.beginMeasurement(measurementId));
            long startedAt = System.currentTimeMillis();
            try {
                for (int round = 0; round < config.discoveryRounds && !closed; round++) {
                    probeAllEndpoints(measurementId);
                    // No sleep after the last round; the remaining wait covers its replies.
                    if (round + 1 < config.discoveryRounds) sleep(config.discoveryIntervalMs);
                }

                long remaining = config.diagnosticEndpointTimeoutMs
                        - (System.currentTimeMillis() - startedAt);
                if (remaining > 0) sleep(remaining);
                // A client closed meanwhile selects nothing; completion still runs below.
                if (closed) return;

                List<EndpointHealth.EndpointSnapshot> snapshots =
                        finishMeasurement(measurementId, false);
                lastDiagnosticSnapshots = snapshots;
                // Same forceBest rule as finishDiscovery.
                EndpointHealth selected = chooseBestEndpoint(snapshots, selectedEndpoint == null || timedOut);
                if (selected != null) pinSelectedRoute(selected);

                int available = availableRouteCount(snapshots);
                // available can be 0 with selected non-null when no route answered but
                // chooseBestEndpoint kept the earlier selection; both cases get the same message.
                if (selected == null || available == 0) {
                    PvMultipathClient.chat(
                            class_2561.method_43470("Ни одно подключение не отвечает. Сообщите администрации. ")
                                    .method_27692(class_124.field_1061)
                                    .method_10852(PvMultipathClient.commandButton(
                                            "Повторить", "/pv check"))
                    );
                } else {
                    long rtt = selected.liveRoundTripMillis();
                    // Read after chooseBestEndpoint, which may have cleared the manual port, so
                    // the message tells whether the manual route was kept.
                    if (config.manualPort == 0) {
                        PvMultipathClient.chat(
                                "Проверка завершена. Найдено подключений: " + available
                                        + ". Выбран лучший вариант — "
                                        + qualityName(rtt) + latencySuffix(rtt) + "."
                        );
                    } else {
                        PvMultipathClient.chat(
                                "Проверка завершена. Найдено подключений: " + available
                                        + ". Оставлен выбранный вручную вариант — "
                                        + qualityName(rtt) + latencySuffix(rtt) + "."
                        );
                    }
                    PvMultipathClient.chat(
                            class_2561.method_43470("Если голос всё ещё не работает: ")
                                    .method_27692(class_124.field_1080)
                                    .method_10852(PvMultipathClient.commandButton(
                                            "Выбрать вручную", "/pv routes"))
                    );
                }
            } catch (Exception exception) {
                PvMultipathClient.diagnostics().failure(sessionId, "FULL_DIAGNOSTIC", exception);
                PvMultipathClient.LOGGER.warn("Full UDP diagnostic failed", exception);
            } finally {
                // The scan flag is cleared first, so a completion callback can start a new scan.
                scanRunning.set(false);
                PvMultipathClient.diagnostics().scanRunning(sessionId, discoveryRunning.get());
                publishDiagnostics();
                if (completion != null) {
                    try {
                        completion.run();
                    } catch (Exception exception) {
                        PvMultipathClient.LOGGER.warn(
                                "Failed to complete server diagnostic request",
                                exception
                        );
                    }
                }
            }
        });
        return true;
    }

    /**
     * Builds one snapshot per route in endpoint order and marks which route is active.
     * updateLiveOnFailure is true for bursts and false for full scans. The list is copied into an
     * immutable one so stored snapshots can be read from other threads.
     */
    private List<EndpointHealth.EndpointSnapshot> finishMeasurement(
            long measurementId,
            boolean updateLiveOnFailure
    ) {
        EndpointHealth active = selectedEndpoint;
        List<EndpointHealth.EndpointSnapshot> snapshots = new ArrayList<>(endpoints.size());
        for (EndpointHealth endpoint : endpoints) {
            snapshots.add(endpoint.finishMeasurement(
                    measurementId,
                    endpoint == active,
                    updateLiveOnFailure
            ));
        }
        return List.copyOf(snapshots);
    }

    /**
     * Sleeps at least 1 ms. An interrupt ends the sleep early and restores the flag, so any later
     * sleep on the same thread returns at once.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(1L, millis));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Prefers the last completed measurement and falls back to live route state.
     */
    public List<EndpointHealth.EndpointSnapshot> diagnosticSnapshot() {
        List<EndpointHealth.EndpointSnapshot> snapshots = lastDiagnosticSnapshots;
        if (!snapshots.isEmpty()) return snapshots;
        return routeSelectionSnapshot();
    }

    /** Current live status of every route, without sending probes. */
    public List<EndpointHealth.EndpointSnapshot> routeSelectionSnapshot() {
        return endpoints.stream().map(EndpointHealth::liveSnapshot).toList();
    }

    public boolean isScanRunning() {
        return scanRunning.get() || discoveryRunning.get();
    }

    /**
     * availableNumber is a 1-based position among routes currently live-available, not the overall
     * route number: with four routes and route 2 down, 2 picks route 3. Returns false for numbers
     * below 1 or past the count.
     */
    public synchronized boolean useRoute(int availableNumber) {
        if (availableNumber < 1) return false;
        int currentNumber = 0;
        for (EndpointHealth endpoint : endpoints) {
            if (!endpoint.isLiveAvailable()) continue;
            currentNumber += 1;
            if (currentNumber != availableNumber) continue;
            return selectManualEndpoint(endpoint);
        }
        return false;
    }

    /**
     * Picks the first live-available route with this port; false when none matches.
     */
    public synchronized boolean usePort(int port) {
        return endpoints.stream()
                .filter(endpoint -> endpoint.spec().port() == port)
                .filter(EndpointHealth::isLiveAvailable)
                .findFirst()
                .map(this::selectManualEndpoint)
                .orElse(false);
    }

    /**
     * The port is saved before activation, so later measurements keep this route for as long as
     * its port stays available.
     */
    private boolean selectManualEndpoint(EndpointHealth endpoint) {
        config.manualPort = endpoint.spec().port();
        config.save(PvMultipathClient.LOGGER);
        activateEndpoint(endpoint);
        publishDiagnostics();
        return true;
    }

    /**
     * Clears the manual port persistently and asks for a fresh measurement, so the next selection
     * is automatic.
     */
    public synchronized void useAutomaticSelection() {
        config.manualPort = 0;
        config.save(PvMultipathClient.LOGGER);
        if (!startFullDiagnosticScan()) {
            startDiscoveryBurst(false);
        }
    }

    public int manualPort() {
        return config.manualPort;
    }

    public int selectedPort() {
        EndpointHealth endpoint = selectedEndpoint;
        return endpoint == null ? 0 : endpoint.spec().port();
    }

    /**
     * 1-based config position of the selected route, or 0 when none is selected.
     */
    public int selectedRouteNumber() {
        EndpointHealth endpoint = selectedEndpoint;
        return endpoint == null ? 0 : routeNumber(endpoint);
    }

    /**
     * -1 when no route is selected.
     */
    public long selectedRoundTripMillis() {
        EndpointHealth endpoint = selectedEndpoint;
        return endpoint == null ? -1L : endpoint.liveRoundTripMillis();
    }

    public int availableRouteCount() {
        return (int) endpoints.stream().filter(EndpointHealth::isLiveAvailable).count();
    }

    private static int availableRouteCount(List<EndpointHealth.EndpointSnapshot> snapshots) {
        return (int) snapshots.stream().filter(EndpointHealth.EndpointSnapshot::available).count();
    }

    public int routeCount() {
        return endpoints.size();
    }

    private int routeNumber(EndpointHealth endpoint) {
        int index = endpoints.indexOf(endpoint);
        return index < 0 ? 0 : index + 1;
    }

    /**
     * A negative RTT gets its own label. Otherwise 0–120, 121–250, 251–500 and over 500 ms each
     * map to one label; 250 falls in the second band because the checks use <=.
     */
    public static String qualityName(long rtt) {
        if (rtt < 0) return "доступно";
        if (rtt <= 120) return "отличное";
        if (rtt <= 250) return "хорошее";
        if (rtt <= 500) return "нормальное";
        return "плохое";
    }

    /**
     * Empty when the RTT is unknown.
     */
    private static String latencySuffix(long rtt) {
        return rtt < 0 ? "" : " (" + rtt + " мс)";
    }

    @Override
    public synchronized void close(@NotNull UdpClientClosedEvent.Reason reason) {
        if (closed) return;
        publishDiagnostics();
        closed = true;
        connected = false;
        scheduler.shutdownNow();
        DatagramSocket currentSocket = socket;
        if (currentSocket != null) currentSocket.close();
        PvMultipathClient.diagnostics().closed(sessionId, reason.name());
        PvMultipathClient.clearActiveClient(this);
        voiceClient.getEventBus().fire(new UdpClientClosedEvent(this, reason));
    }

    /**
     * Fires diagnostics and the timeout event only on a change of value.
     */
    private void setTimedOut(boolean value) {
        if (timedOut == value) return;
        timedOut = value;
        PvMultipathClient.diagnostics().timedOut(sessionId, value);
        voiceClient.getEventBus().fire(new UdpClientTimedOutEvent(this, value));
    }

    public void refreshDiagnostics() {
        publishDiagnostics(routeSelectionSnapshot());
    }

    /**
     * true shows the last completed measurement when one exists; false always shows live route
     * state.
     */
    public void refreshDiagnostics(boolean useLastCompletedScan) {
        List<EndpointHealth.EndpointSnapshot> snapshots = useLastCompletedScan
                && !lastDiagnosticSnapshots.isEmpty()
                ? lastDiagnosticSnapshots
                : routeSelectionSnapshot();
        publishDiagnostics(snapshots);
    }

    private void publishDiagnostics() {
        publishDiagnostics(routeSelectionSnapshot());
    }

    /**
     * Each volatile is read once, so one report is consistent with the socket it describes.
     */
    private void publishDiagnostics(List<EndpointHealth.EndpointSnapshot> snapshots) {
        DatagramSocket currentSocket = socket;
        long keepAliveAge = Math.max(0L, System.currentTimeMillis() - keepAlive);
        PvMultipathClient.diagnostics().counters(
                sessionId,
                localSendAttempts.get(),
                localSendSuccesses.get(),
                localSendFailures.get(),
                datagramsReceived.get(),
                unknownSourceDatagrams.get(),
                decodeFailures.get(),
                secretMismatches.get(),
                validPackets.get(),
                keepAliveAge,
                currentSocket != null && !currentSocket.isClosed(),
                connected,
                timedOut,
                isScanRunning(),
                currentSocket == null ? 0 : currentSocket.getLocalPort(),
                config.manualPort,
                selectedPort(),
                snapshots
        );
    }

    @Override
    public @NotNull UUID getSecret() {
        return secret;
    }

    @Override
    public Optional<InetSocketAddress> getRemoteAddress() {
        // Empty until a route is selected; then the selected route's resolved address.
        EndpointHealth endpoint = selectedEndpoint;
        if (endpoint == null) return Optional.empty();
        return endpoint.address();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnected() {
        // connected is set by the first activation and cleared only by close.
        return connected && !closed;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public long getKeepAlive() {
        return keepAlive;
    }

    @Override
    public void handle(@NotNull PingPacket packet) {
        // Pings are handled in handleDatagram.
    }

    @Override
    public void handle(@NotNull CustomPacket packet) {
        // Custom packets are ignored.
    }

    @Override
    public void handle(@NotNull SourceAudioPacket packet) {
        // Dropped while voice is disabled in the Plasmo Voice config.
        if (voiceClient.getConfig().getVoice().getDisabled().value()) return;
        voiceClient.getSourceManager().getSourceById(packet.getSourceId(), true)
                .ifPresent(source -> processAudioPacket(source, packet));
    }

    private void processAudioPacket(ClientAudioSource<?> source, SourceAudioPacket packet) {
        // A source whose state differs from the packet's gets a fresh info request, but the packet
        // is still processed.
        if (source.getSourceInfo().getState() != packet.getSourceState()) {
            voiceClient.getSourceManager().sendSourceInfoRequest(packet.getSourceId(), true);
        }
        source.process(packet);
    }

    @Override
    public void handle(@NotNull SelfAudioInfoPacket packet) {
        // Dropped while voice is disabled, like audio packets.
        if (voiceClient.getConfig().getVoice().getDisabled().value()) return;
        voiceClient.getSourceManager().getSelfSourceInfo(packet.getSourceId())
                .ifPresent(sourceInfo -> updateSelfSourceInfo(sourceInfo, packet));
    }

    /** Sets the sequence number and distance through reflection. */
    private void updateSelfSourceInfo(ClientSelfSourceInfo sourceInfo, SelfAudioInfoPacket packet) {
        // Both methods are looked up on the runtime class for every packet, and getMethod finds
        // only public ones. Both lookups happen before either call, so if setDistance is missing
        // the sequence number is not set either. Errors thrown inside the setters arrive wrapped
        // as InvocationTargetException and are logged like missing methods.
        try {
            Method sequence = sourceInfo.getClass()
                    .getMethod("setSequenceNumber", long.class);
            Method distance = sourceInfo.getClass()
                    .getMethod("setDistance", short.class);
            sequence.invoke(sourceInfo, packet.getSequenceNumber());
            distance.invoke(sourceInfo, packet.getDistance());
        } catch (ReflectiveOperationException exception) {
            PvMultipathClient.LOGGER.warn("Cannot update Plasmo Voice self source info", exception);
        }
    }
}
