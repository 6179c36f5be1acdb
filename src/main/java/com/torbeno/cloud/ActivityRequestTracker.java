/*
 * Tracks a host activity through a weak reference and at most one pending permission request,
 * along with bounded histories of released tokens and finished request ids. A request can be
 * completed by release (matched by token), cancelById (matched by id plus activity result code) or
 * finish (matched by the PendingRequest object). Each of these takes the lock, marks the request
 * completed and clears pending, so only the first to arrive acts on a given request. The follow-up
 * work, posting a task to the activity or calling the attempt owner's complete, runs after the
 * lock is released.
 */
package com.torbeno.cloud;

import android.app.Activity;

import ui.ActivityReference;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ActivityRequestTracker {
    private static final int MAX_REMEMBERED_REQUESTS = 256;
    /**
     * Shared by every tracker: the constructor points idCounter at this same static counter, which
     * starts at 1000.
     */
    public static final AtomicInteger idSource = new AtomicInteger(1000);
    public static final AtomicLong tokenSource = new AtomicLong(0L);

    public final ActivityReference activityRef;
    public final AtomicInteger idCounter;
    public final int maxRequestCode;
    public final LinkedHashSet<Long> usedTokens = new LinkedHashSet<>();
    public final LinkedHashSet<Integer> usedIds = new LinkedHashSet<>();
    public boolean closed;
    /**
     * Text passed along with a result; finish replaces it whenever it is given a non-null message.
     */
    public String permissionMessage = "VPN 权限未授权";
    public PendingRequest pending;

    public ActivityRequestTracker(Activity activity) {
        activityRef = new ActivityReference(activity);
        idCounter = idSource;
        maxRequestCode = 60000;
    }

    /**
     * closed is checked under the lock, and the activity checks run outside it. The window counts
     * as active only if the activity still exists, is neither finishing nor destroyed, and has
     * window focus.
     */
    public boolean isWindowActive() {
        synchronized (this) {
            if (closed) return false;
        }
        Activity activity = (Activity) ((WeakReference<?>) activityRef.ref).get();
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.hasWindowFocus();
    }

    /**
     * Ids of zero or less are ignored. The method takes no lock itself; release calls it while
     * holding the tracker's monitor. LinkedHashSet keeps insertion order, so trimming removes the
     * oldest ids first and caps the history at 256; re-adding an id that is already present does
     * not move it.
     */
    public void rememberId(int id) {
        if (id <= 0) return;
        usedIds.add(id);
        while (usedIds.size() > MAX_REMEMBERED_REQUESTS) {
            usedIds.remove(usedIds.iterator().next());
        }
    }

    /**
     * Records a released token and, if the pending request holds it, completes
     * that request and posts its id to the activity.
     */
    public void release(long token) {
        // Tokens of zero or less are ignored, which matches RequestSequencer using 0 to mean no
        // token.
        if (token <= 0) return;
        int cancelledId = 0;
        synchronized (this) {
            usedTokens.add(token);
            // Same oldest-first trimming as rememberId, capped at 256 tokens.
            while (usedTokens.size() > MAX_REMEMBERED_REQUESTS) {
                usedTokens.remove(usedTokens.iterator().next());
            }
            if (pending != null
                    && !pending.completed
                    && pending.token == token) {
                pending.completed = true;
                cancelledId = pending.id;
                rememberId(cancelledId);
                pending = null;
            }
        }
        // The task is posted outside the lock, and only when a pending request actually matched.
        if (cancelledId != 0) {
            activityRef.post(
                    new VpnBackgroundTask(this, cancelledId, 4));
        }
    }

    public boolean cancelById(int id, int resultCode) {
        PendingRequest finished;
        boolean confirmed;
        String currentMessage;
        synchronized (this) {
            if (pending == null
                    || pending.completed
                    || pending.id != id) {
                // When the id is not the pending request, the result only tells whether it was in
                // the finished-id history. Removing it there means a second call with the same id
                // returns false.
                return usedIds.remove(id);
            }
            pending.completed = true;
            finished = pending;
            pending = null;
            // A grant needs RESULT_OK and a tracker that is still open; e.g. RESULT_OK arriving
            // after close is reported as not confirmed.
            confirmed = resultCode == Activity.RESULT_OK && !closed;
            currentMessage = permissionMessage;
        }
        activityRef.post(
                new FlagDispatchTask(0, finished, currentMessage, confirmed));
        return true;
    }

    public boolean isHostActivity(Activity activity) {
        return activity != null && ((WeakReference<?>) activityRef.ref).get() == activity;
    }

    /**
     * Completes the given request if it is still the pending one, optionally
     * replacing the stored message first.
     */
    public void finish(
            PendingRequest owned,
            boolean granted,
            String message) {
        boolean active;
        boolean success;
        String currentMessage;
        synchronized (this) {
            if (message != null) permissionMessage = message;
            // Identity check: only the exact PendingRequest that is still pending gets completed,
            // while the message update above applies either way.
            active = pending == owned && !owned.completed;
            if (active) {
                owned.completed = true;
                pending = null;
            }
            success = granted && !closed;
            currentMessage = permissionMessage;
        }
        if (!active) return;
        ConnectionAttempt attempt = owned.attempt;
        attempt.owner.complete(
                attempt.counter,
                attempt.sequenceId,
                owned.token,
                success,
                currentMessage,
                attempt.callback);
    }

}
