/*
 * Watches system network callbacks and reports real network changes to one ZebraCore runtime. Each
 * available or link-properties update builds a fingerprint from the network handle and its link
 * addresses in the shared NetworkState. Only a change from an earlier fingerprint bumps
 * reportCount and calls networkChanged, and only while the service still runs this same runtime.
 * Losing every network sets the fingerprint to a disconnected marker, so the next network counts
 * as a change.
 */
package com.torbeno.cloud;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final DaguoVpnService service; public final ConnectivityManager manager; public final NetworkState tracker; public final ZebraCoreRuntime runtime;
    public NetworkChangeCallback(DaguoVpnService service, ConnectivityManager manager, NetworkState tracker, ZebraCoreRuntime runtime) {
        this.service = service; this.manager = manager; this.tracker = tracker; this.runtime = runtime;
    }
    public void handleNetworkUpdate(Network network, LinkProperties properties) {
        if (properties == null) return;
        ArrayList<InetAddress> addresses = new ArrayList<>();
        for (LinkAddress linkAddress : properties.getLinkAddresses()) addresses.add(linkAddress.getAddress());
        long handle = network.getNetworkHandle();
        boolean changed = false;
        synchronized (tracker) {
            // Handles are kept in a set so onLost can tell when no network remains.
            tracker.networkHandles.add(handle);
            String fingerprint = NetworkState.fingerprint(handle, addresses);
            // Only a change from a previously known fingerprint counts as a report.
            if (fingerprint != null && !fingerprint.isEmpty()) {
                String last = tracker.lastFingerprint;
                // Fingerprints null→A only seed the state, A→A does nothing, and A→B counts as one
                // report.
                if (last == null) {
                    tracker.lastFingerprint = fingerprint;
                } else if (!last.equals(fingerprint)) {
                    tracker.lastFingerprint = fingerprint;
                    tracker.reportCount += 1L;
                    changed = true;
                }
            }
        }
        if (!changed) return;
        ZebraCoreRuntime active;
        // The runtime is compared under the service lock. If the service has moved to another
        // runtime, this callback's report is dropped, and networkChanged is then called outside
        // both locks.
        synchronized (service.lock) { if (service.runtime != runtime) return; active = runtime; }
        boolean accepted = active.networkChanged();
        long reports;
        synchronized (tracker) { reports = tracker.reportCount; }
        Log.i("DaguoVpnService", "ZebraCore network change reported: accepted=" + accepted + " reports=" + reports);
    }
    @Override public final void onAvailable(Network network) { handleNetworkUpdate(network, manager.getLinkProperties(network)); }
    @Override public final void onLinkPropertiesChanged(Network network, LinkProperties properties) { handleNetworkUpdate(network, properties); }
    @Override public final void onLost(Network network) {
        long handle = network.getNetworkHandle();
        synchronized (tracker) {
            tracker.networkHandles.remove(handle);
            // The marker is set only after some fingerprint was seen, so a first network still
            // just seeds the state. Any later network whose fingerprint differs from the marker is
            // reported.
            if (tracker.networkHandles.isEmpty() && tracker.lastFingerprint != null) {
                tracker.lastFingerprint = "<disconnected>";
            }
        }
    }
    @Override public final void onUnavailable() {
        synchronized (tracker) {
            // Unlike onLost, this clears every tracked handle at once.
            tracker.networkHandles.clear();
            if (tracker.lastFingerprint != null) {
                tracker.lastFingerprint = "<disconnected>";
            }
        }
    }
}
