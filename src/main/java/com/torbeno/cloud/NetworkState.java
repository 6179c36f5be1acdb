/*
 * Groups the tracked network handles, the last fingerprint and a report counter. fingerprint only
 * delegates to NetworkChangeTracker.identity, so a stored lastFingerprint compares only with
 * values made by that same method.
 */
package com.torbeno.cloud;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the network change callback knows: the networks it tracks, the last address fingerprint
 * and how many changes it reported. Callers synchronize on the instance.
 */
final class NetworkState {
    final Set<Long> networkHandles = new HashSet<>();
    String lastFingerprint;
    long reportCount;

    static String fingerprint(long networkHandle, List<InetAddress> addresses) {
        return NetworkChangeTracker.identity(networkHandle, addresses);
    }
}
