/*
 * Runs one of four deferred jobs, chosen by a kind code, against an untyped target and payload
 * that each job casts to what it needs. Kind 0 re-fetches and persists account data, and kind 1
 * requests the VPN permission window. Kind 2 logs an analytics operation, and any other kind
 * writes a reply. The permission job reserves a request code under the tracker's lock, then works
 * on the activity and reports failure outside the lock.
 */
package com.torbeno.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.google.android.gms.internal.measurement.L3;
import com.google.android.gms.internal.measurement.X3;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public final class CloudJob implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final long requestId;

    /**
     * Builds a kind-0 job, where requestId carries the owner's generation id for the staleness
     * check.
     */
    public CloudJob(NativeBusinessOwner owner, String sessionToken, long requestId) {
        this.kind = 0;
        this.target = owner;
        this.payload = sessionToken;
        this.requestId = requestId;
    }

    /**
     * Builds any other kind; target and payload must match the casts that kind's branch performs.
     */
    public CloudJob(Object target, long requestId, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // 0 refresh, 1 permission window, 2 analytics log, anything else reply write.
        int which = this.kind;
        if (which == 0) {
            runFollowUpRefresh();
            return;
        }
        if (which != 1) {
            if (which == 2) {
                runLogOperation();
                return;
            }
            session.ConnectionSession connection = (session.ConnectionSession) this.target;
            long requestId = this.requestId;
            String payload = (String) this.payload;
            session.ReplyManager manager = connection.manager;
            {
                session.ReplyState state = manager.state;
                // The reply is written only when there is no reply state or that state is not
                // active.
                if (state == null || !state.active.get()) {
                    ((reply.ReplyDispatcher) manager.output.dispatcher).write(requestId, payload);
                }
                return;
            }
        }
        requestPermissionWindow();
    }

    private void requestPermissionWindow() {
        ActivityRequestTracker tracker = (ActivityRequestTracker) target;
        long requestId = this.requestId;
        ConnectionAttempt attempt = (ConnectionAttempt) this.payload;
        String failureMessage;
        PendingRequest pending;
        synchronized (tracker) {
            // A request id already in usedTokens returns at once, without completing the attempt.
            if (tracker.usedTokens.contains(requestId)) {
                return;
            }
            // The activity is looked up only while the tracker is open.
            Activity hostActivity = tracker.closed
                    ? null
                    : (Activity) ((WeakReference) tracker.activityRef.weakActivity).get();
            if (tracker.closed
                    || hostActivity == null
                    || hostActivity.isFinishing()
                    || hostActivity.isDestroyed()
                    || tracker.pending != null && !tracker.pending.completed) {
                pending = null;
                failureMessage = "权限窗口不可用或已有请求，请重新连接";
                tracker.permissionMessage = failureMessage;
            } else {
                // Take the next request code unless the limit has been reached
                int current;
                int next;
                do {
                    current = tracker.idCounter.get();
                    // At the cap no code is issued: with maxRequestCode 3 and the counter at 3,
                    // next becomes -1.
                    if (current >= tracker.maxRequestCode) {
                        next = -1;
                        break;
                    }
                    next = current + 1;
                } while (!tracker.idCounter.compareAndSet(current, next));
                // next is never 0 or less when a code was issued from a non-negative counter, so
                // this catches the cap case.
                if (next <= 0) {
                    pending = null;
                    failureMessage = "权限窗口不可用或已有请求，请重新连接";
                    tracker.permissionMessage = failureMessage;
                } else {
                    pending = new PendingRequest(requestId, next, attempt);
                    tracker.pending = pending;
                    failureMessage = null;
                }
            }
        }
        // The failure callback runs after the synchronized block, so the tracker's lock is not
        // held while it runs.
        if (pending == null) {
            attempt.owner.complete(attempt.counter, attempt.sequenceId, requestId, false, failureMessage, attempt.callback);
            return;
        }
        try {
            ui.ActivityReference reference = tracker.activityRef;
            int id = pending.id;
            // The activity is read again because the weak reference may have been cleared after
            // the lock was released.
            Activity activity = (Activity) ((WeakReference) reference.weakActivity).get();
            if (activity == null || activity.isFinishing()) {
                throw new IllegalStateException("窗口不可用");
            }
            // A non-null intent opens the consent screen, tagged with the reserved code; null
            // means consent was already given, so the request finishes as successful.
            final Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                activity.startActivityForResult(intent, id);
            } else {
                tracker.finish(pending, true, null);
            }
        } catch (RuntimeException error) {
            tracker.finish(pending, false, "无法打开权限窗口，请重新连接");
        }
    }

    private void runFollowUpRefresh() {
        NativeBusinessOwner owner = (NativeBusinessOwner) target;
        long generationId = this.requestId;
        String sessionToken = (String) this.payload;
        try {
            synchronized (owner.lock) {
                // The refresh is dropped if the session token or the generation changed after this
                // job was queued.
                if (!sessionToken.equals(owner.sessionToken)
                        || generationId != owner.generationId) {
                    return;
                }
            }
            // The snapshot is fetched before it is persisted, and app usage is refreshed last.
            owner.fetchAccountSnapshot();
            owner.persistSnapshot();
            owner.refreshAppUsageQuietly();
        } catch (Exception error) {
            Log.w("AcmeMain", "scope follow-up refresh failed", error);
        } finally {
            synchronized (owner.lock) {
                if (!sessionToken.equals(owner.sessionToken)
                        || generationId != owner.generationId) {
                    return;
                }
            }
            owner.sendState("app", "");
        }
    }

    private void runLogOperation() {
        metrics.AnalyticsHolder holder = (metrics.AnalyticsHolder) target;
        long operationId = this.requestId;
        U0.i_2 source = (U0.i_2) this.payload;
        try {
            FirebaseAnalytics analytics = holder.analytics;
            // A missing analytics instance is reported by name and then ends in a
            // NullPointerException from throwing null, which the catch passes to source.
            if (analytics == null) {
                F2.j_2.g("analytics");
                throw null;
            }
            X3 measurement = analytics.a_3;
            measurement.getClass();
            // operationId is passed into the measurement call.
            measurement.a(new L3(measurement, operationId));
            source.b(null);
        } catch (Exception error) {
            // Any exception from this chain goes to source's a instead of being thrown.
            source.a(error);
        }
    }
}
