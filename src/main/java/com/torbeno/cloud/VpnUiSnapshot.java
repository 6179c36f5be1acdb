/*
 * Holds immutable connection state for the VPN UI; transition() derives the next snapshot from a
 * status string, keeping or resetting the candidate, country and timestamps.
 */
package com.torbeno.cloud;

/** VPN 界面状态快照。 */
final class VpnUiSnapshot {
    final String status;
    final String candidateId;
    final String countryCode;
    final long startedAtMs;
    final long connectedSinceMs;

    VpnUiSnapshot(String status, String candidateId, String countryCode, long startedAtMs,
                  long connectedSinceMs) {
        this.status = status;
        // Null candidate and country become empty strings, so readers never see null here.
        this.candidateId = candidateId == null ? "" : candidateId;
        this.countryCode = countryCode == null ? "" : countryCode;
        this.startedAtMs = startedAtMs;
        this.connectedSinceMs = connectedSinceMs;
    }

    static VpnUiSnapshot stopped() {
        return new VpnUiSnapshot("stopped", "", "", 0L, 0L);
    }

    /**
     * "starting" stamps startedAtMs with now, "verifying" keeps it, and "connected" also sets
     * connectedSinceMs. "egress_changed" only swaps candidate and country while connected.
     * "direction_fallback" changes nothing. Any other status resets everything to zero, as
     * stopped() does.
     */
    VpnUiSnapshot transition(String nextStatus, String nextCandidate, String nextCountry, long now) {
        if ("starting".equals(nextStatus)) return new VpnUiSnapshot(nextStatus, "", "", now, 0L);
        if ("verifying".equals(nextStatus)) return new VpnUiSnapshot(nextStatus, "", "", startedAtMs, 0L);
        if ("connected".equals(nextStatus)) {
            return new VpnUiSnapshot(nextStatus, nextCandidate, nextCountry, startedAtMs, now);
        }
        if ("egress_changed".equals(nextStatus)) {
            return "connected".equals(status)
                    ? new VpnUiSnapshot(status, nextCandidate, nextCountry, startedAtMs, connectedSinceMs)
                    : this;
        }
        if ("direction_fallback".equals(nextStatus)) return this;
        return new VpnUiSnapshot(nextStatus, "", "", 0L, 0L);
    }
}
