/*
 * Reachability states that are reported for each probed endpoint.
 */
package ru.fennorel.plasmovoice.multipath.net;

public enum EndpointStatus {
    UNKNOWN,
    PROBING,
    REACHABLE,
    ACTIVE,
    TIMED_OUT,
    RESOLVE_FAILED,
    SEND_FAILED,
    SOCKET_CLOSED
}
