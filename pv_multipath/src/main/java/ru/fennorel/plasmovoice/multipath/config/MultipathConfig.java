/*
 * Holds the multipath settings, which are stored as JSON in the Fabric config directory and read
 * and written with Gson. load parses the file or falls back to defaults, validate clamps the
 * tunables and cleans the port list, and save writes the result back, so the file on disk ends up
 * holding the values actually used. resolveEndpoints turns the advertised server address and the
 * configured ports into an ordered, duplicate-free list of EndpointSpec values, capped at
 * MAX_ENDPOINTS.
 */
package ru.fennorel.plasmovoice.multipath.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

public final class MultipathConfig {

    /**
     * Shared cap: validate keeps at most this many ports, and in resolveEndpoints the advertised
     * endpoint also counts toward it.
     */
    public static final int MAX_ENDPOINTS = 16;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Host used for the configured ports; empty means the advertised host. */
    public String hostOverride = "203.0.113.10";

    /** Invalid and duplicate entries are dropped on validation. */
    public List<Integer> ports = new ArrayList<>(List.of(
            443, 8443, 3478, 5349, 19132, 51820, 2443, 5443, 9443, 10443
    ));

    /** Also include the endpoint advertised by the server. */
    public boolean includeAdvertisedEndpoint = true;

    public int discoveryIntervalMs = 500;
    public int discoveryRounds = 3;
    public int initialSelectionWaitMs = 2000;
    public int switchImprovementMs = 50;

    /**
     * validate forces softTimeoutMs at least 500 above failoverStartMs and hardTimeoutMs at least
     * 1000 above softTimeoutMs; with failoverStartMs 20000 the soft timeout becomes at least
     * 20500.
     */
    public int failoverStartMs = 4000;
    public int softTimeoutMs = 7000;
    public int hardTimeoutMs = 30000;
    public boolean closeOnHardTimeout = false;
    public int recoveryProbeIntervalMs = 2500;
    public int diagnosticEndpointTimeoutMs = 4500;

    public int routePinAttempts = 3;
    public int routePinIntervalMs = 150;

    public boolean announceSelectionInChat = true;

    /**
     * 0 = automatic. Any other value must be a valid port, otherwise it is reset to 0.
     */
    public int manualPort = 0;

    /**
     * A read or parse error is logged and defaults are used, and an empty file, for which Gson
     * returns null, also gives defaults. Validation runs before saving, so out-of-range values in
     * the file are rewritten on disk.
     */
    public static MultipathConfig load(Logger logger) {
        Path path = configPath();
        MultipathConfig config = null;
        if (Files.isRegularFile(path)) {
            try {
                config = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), MultipathConfig.class);
            } catch (Exception exception) {
                logger.error("Failed to read {}, using defaults", path, exception);
            }
        }
        if (config == null) config = new MultipathConfig();
        config.validate(logger);
        config.save(logger);
        return config;
    }

    /**
     * Adds the advertised endpoint first, if enabled and usable, then one endpoint per valid port
     * on the override host, or on the advertised host when the override is empty. The
     * LinkedHashSet keeps insertion order and drops repeats by record equality: advertised host
     * "h" port 443 with ports [443, 8443] and no override yields h:443 and h:8443 only. With
     * neither host set the result is empty.
     */
    public List<EndpointSpec> resolveEndpoints(String advertisedHost, int advertisedPort) {
        String configuredHost = normalizeHost(hostOverride);
        String advertised = normalizeHost(advertisedHost);
        String primaryHost = configuredHost.isEmpty() ? advertised : configuredHost;

        Set<EndpointSpec> endpoints = new LinkedHashSet<>();
        if (includeAdvertisedEndpoint && !advertised.isEmpty() && validPort(advertisedPort)) {
            endpoints.add(new EndpointSpec(advertised, advertisedPort));
        }
        for (Integer port : ports) {
            if (port == null || !validPort(port)) continue;
            if (!primaryHost.isEmpty()) {
                endpoints.add(new EndpointSpec(primaryHost, port));
            }
            // Checked after each add, so the advertised entry plus the ports never exceed
            // MAX_ENDPOINTS.
            if (endpoints.size() == MAX_ENDPOINTS) break;
        }
        return List.copyOf(endpoints);
    }

    /**
     * Normalizes this instance in place and must run before the values are used.
     */
    public void validate(Logger logger) {
        hostOverride = normalizeHost(hostOverride);
        if (ports == null) ports = new ArrayList<>();
        // Null and out-of-range ports are dropped, later duplicates are removed keeping the first,
        // and the list is truncated; [443, null, 443, 70000, 8443] becomes [443, 8443] and
        // triggers the warning.
        List<Integer> cleaned = ports.stream()
                .filter(Objects::nonNull)
                .filter(MultipathConfig::validPort)
                .distinct()
                .limit(MAX_ENDPOINTS)
                .toList();
        if (cleaned.size() != ports.size()) {
            logger.warn("Endpoint port list was normalized to at most {} unique valid ports", MAX_ENDPOINTS);
        }
        ports = new ArrayList<>(cleaned);

        discoveryIntervalMs = clamp(discoveryIntervalMs, 100, 2_000);
        discoveryRounds = clamp(discoveryRounds, 2, 5);
        initialSelectionWaitMs = clamp(initialSelectionWaitMs, 500, 5_000);
        switchImprovementMs = clamp(switchImprovementMs, 0, 1_000);

        failoverStartMs = clamp(failoverStartMs, 1_000, 20_000);
        // Each lower bound depends on the already clamped field before it, so these lines must
        // stay in this order.
        softTimeoutMs = clamp(softTimeoutMs, failoverStartMs + 500, 25_000);
        hardTimeoutMs = clamp(hardTimeoutMs, softTimeoutMs + 1_000, 120_000);
        recoveryProbeIntervalMs = clamp(recoveryProbeIntervalMs, 1_000, 30_000);
        diagnosticEndpointTimeoutMs = clamp(diagnosticEndpointTimeoutMs, 1_500, 15_000);
        routePinAttempts = clamp(routePinAttempts, 1, 8);
        routePinIntervalMs = clamp(routePinIntervalMs, 50, 1_000);
        // A manual port outside 1–65535 falls back to automatic (0).
        if (manualPort != 0 && !validPort(manualPort)) manualPort = 0;
    }

    /**
     * Synchronized on this instance, so saves through one config object don't overlap; failures
     * are only logged.
     */
    public synchronized void save(Logger logger) {
        Path path = configPath();
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.error("Failed to save {}", path, exception);
        }
    }

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("pv-multipath.json");
    }

    private static String normalizeHost(String host) {
        return host == null ? "" : host.trim();
    }

    private static boolean validPort(int port) {
        return port >= 1 && port <= 65_535;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The constructor rejects a null host with NullPointerException, and a blank host or a port
     * outside 1–65535 with IllegalArgumentException. Record equality on host and port drives the
     * deduplication in resolveEndpoints.
     */
    public record EndpointSpec(String host, int port) {
        public EndpointSpec {
            Objects.requireNonNull(host, "host");
            if (host.isBlank()) throw new IllegalArgumentException("host is blank");
            if (!validPort(port)) throw new IllegalArgumentException("invalid port: " + port);
        }

        /**
         * Shows only the port, so endpoints on different hosts with the same port display alike.
         */
        public String displayName() {
            return port + "/UDP";
        }
    }
}
