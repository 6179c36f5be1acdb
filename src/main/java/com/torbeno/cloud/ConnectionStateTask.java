/*
 * Applies one queued connect or disconnect to the owner, but only while the owner's connection
 * epoch still equals the id the task was built with, so a task overtaken by a newer request does
 * nothing. A disconnect cancels the timeout, clears the connecting and connected flags and stops
 * the VPN service, and every applied path ends by pushing app state.
 */
package com.torbeno.cloud;

import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectionStateTask implements Runnable {
    public final NativeBusinessOwner owner;
    public final int expectedId;
    public final boolean connected;

    public ConnectionStateTask(NativeBusinessOwner owner, int expectedId, boolean connected) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.connected = connected;
    }

    @Override
    public final void run() {
        NativeBusinessOwner o = owner;
        AtomicInteger epoch = o.connectionEpoch;
        int expected = expectedId;
        if (epoch.get() != expected) {
            return;
        }
        if (!connected) {
            o.cancelConnectionTimeout();
            o.setConnecting(false);
            o.vpnConnected = false;
            o.stopVpnService();
            o.sendState("app", "");
        } else if (epoch.get() != expected) {
            o.sendState("app", "");
        } else if (!o.vpnConnected && !o.vpnConnecting) {
            o.scheduleConnectionTimeout();
            o.setConnecting(true);
            o.sendState("app", "");
            o.requestVpnPermission();
        } else {
            o.sendState("app", "");
        }
    }
}
