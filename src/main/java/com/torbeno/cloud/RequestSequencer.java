/*
 * Shared state is guarded by this object's monitor. nextId draws an id from the given counter,
 * records the newest id seen, and disarms an older armed request, releasing its token through the
 * armed owner once the lock is dropped. complete delivers a result only for the latest,
 * unsuperseded id, and then either starts the VPN flow or resets the business owner's connecting
 * state.
 */
package com.torbeno.cloud;

import app.keyboard.MultiAdapter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Orders connection request ids and clears the armed request once a newer
 * request supersedes it.
 */
public final class RequestSequencer {
    public int lastId;
    public boolean hasValue;
    public boolean armed;
    public long armedToken;
    public int armedId;
    public ActivityRequestTracker armedOwner;
    public volatile boolean pending;
    public ActivityRequestTracker owner;

    /**
     * The comparison is wrap-aware because the int subtraction overflows; e.g. older 5 and newer 7
     * gives true, and Integer.MIN_VALUE counts as after Integer.MAX_VALUE.
     */
    public static boolean isAfter(int older, int newer) {
        return older != newer && newer - older > 0;
    }

    public int nextId(AtomicInteger source) {
        int id;
        long token;
        ActivityRequestTracker toCancel;
        synchronized (this) {
            id = source.incrementAndGet();
            if (!hasValue || isAfter(lastId, id)) {
                lastId = id;
                hasValue = true;
            }
            // Returns early when nothing is armed or when the armed id is not older than the new
            // id.
            if (!armed || !isAfter(armedId, id)) return id;
            toCancel = armedOwner;
            token = armedToken;
            armed = false;
            armedId = 0;
            armedToken = 0;
            armedOwner = null;
            pending = false;
        }
        // release runs outside this lock, so it never holds both this monitor and the tracker's at
        // once.
        if (toCancel != null && token != 0) toCancel.release(token);
        return id;
    }

    public void complete(
            AtomicInteger source,
            int id,
            long token,
            boolean grant,
            String message,
            MultiAdapter delegate) {
        boolean deliver;
        synchronized (this) {
            int latest = source.get();
            // A result is superseded once nextId has recorded a later id; e.g. id 1001 with lastId
            // 1003 is dropped.
            boolean superseded = hasValue && isAfter(id, lastId);
            boolean currentArm = armed && armedId == id
                    && (token == 0 || armedToken == token);
            // A token of 0 skips the arm check, while a non-zero token must match the armed
            // request. The arm is cleared whenever it matches, even if the result is not
            // delivered.
            deliver = id == latest && !superseded
                    && (token == 0 || currentArm);
            if (currentArm) {
                armed = false;
                armedId = 0;
                armedToken = 0;
                armedOwner = null;
                pending = false;
            }
        }
        if (!deliver) return;
        if (grant) {
            NativeBusinessOwner.startVpnFlow(
                    (NativeBusinessOwner) delegate.delegate);
        } else {
            NativeBusinessOwner business =
                    (NativeBusinessOwner) delegate.delegate;
            business.cancelConnectionTimeout();
            business.setConnecting(false);
            business.vpnConnected = false;
            business.sendState("app", message);
        }
    }
}
