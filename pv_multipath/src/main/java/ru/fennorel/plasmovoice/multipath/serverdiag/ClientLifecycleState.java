/*
 * Stages a client voice session passes through, as reported in diagnostic snapshots.
 */
package ru.fennorel.plasmovoice.multipath.serverdiag;

public enum ClientLifecycleState {
    ADDON_INITIALIZING,
    WAITING_FOR_PLASMO_SESSION,
    UDP_CLIENT_CREATED,
    RESOLVING_ENDPOINTS,
    SOCKET_OPEN,
    PROBING,
    CONNECTED,
    DEGRADED,
    RECOVERING,
    CLOSED,
    FAILED
}
