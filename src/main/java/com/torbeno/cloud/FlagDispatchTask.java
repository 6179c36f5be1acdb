/*
 * Carries a kind, a boolean and two untyped objects, and casts receiver and payload on run to the
 * types the kind expects. Kinds 1 and 2 send errors back through the completion or callback. Kind
 * 0 has no catch, so an exception from complete escapes run to the thread running the task. In
 * every branch the receiver cast comes before any try, so a wrong type throws ClassCastException
 * out of run.
 */
package com.torbeno.cloud;

import com.google.android.gms.internal.measurement.J3;
import com.google.android.gms.internal.measurement.X3;
import com.google.firebase.analytics.FirebaseAnalytics;

import bridge.AnalyticsHolder;
import bridge.CommandCallback;
import command.CommandExecutor;
import connection.ConnectionManager;
import profile.ProfileSnapshot;
import tasks.ResultCompletion;

import kotlin.Result;

/**
 * kind 0 completes a pending request through its attempt's owner. kind 1 sets analytics collection
 * on or off. Any other kind, including kind 2, sets enabled and returns a profile snapshot.
 */
public final class FlagDispatchTask implements Runnable {
    public final int kind;
    public final boolean flag;
    public final Object receiver;
    public final Object payload;

    /**
     * Receiver and payload come before flag here, an order that differs from the other
     * constructor.
     */
    public FlagDispatchTask(int kind, Object receiver, Object payload, boolean flag) {
        this.kind = kind;
        this.receiver = receiver;
        this.flag = flag;
        this.payload = payload;
    }

    /**
     * Always kind 2, so run takes the default branch.
     */
    public FlagDispatchTask(boolean flag, CommandCallback receiver, CommandExecutor payload) {
        this.kind = 2;
        this.flag = flag;
        this.receiver = receiver;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
    case 0: {
        PendingRequest request = (PendingRequest) receiver;
        String message = (String) payload;
        boolean approved = flag;
        // request.attempt is used without a null check, so a request without an attempt throws
        // NullPointerException here.
        ConnectionAttempt attempt = request.attempt;
        // attempt.sequenceId is the id that complete compares with the counter's latest value.
        attempt.owner.complete(
                attempt.counter,
                attempt.sequenceId,
                request.token,
                approved,
                message,
                attempt.callback
        );
        return;
    }

    case 1: {
        AnalyticsHolder holder = (AnalyticsHolder) receiver;
        ResultCompletion completion =
                (ResultCompletion) payload;
        Boolean enabled = flag;
        try {
            FirebaseAnalytics analytics = holder.analytics;
            X3 measurement = analytics.a_3;
            measurement.a(new J3(measurement, enabled));
            // Success is signalled only after measurement.a returns normally. If setResult itself
            // throws, the catch passes that exception to setException.
            completion.setResult(null);
        } catch (Exception e) {
            completion.setException(e);
        }
        return;
    }

    default: {
        CommandCallback callback = (CommandCallback) receiver;
        boolean privacyEnabled = flag;
        try {
            ConnectionManager.getInstance()
                    .setEnabled(privacyEnabled);
            // The snapshot is taken after setEnabled, so the reply reflects the new setting.
            ProfileSnapshot updatedProfile = ProfileSnapshot.capture();
            // Wraps the snapshot payload in a successful kotlin Result. Failures never take this
            // path; they go to reportFailure.
            callback.resumeWith(Result.box_impl(Result.constructor_impl(
                    CommandExecutor.snapshotPayload(updatedProfile))));
        } catch (Exception e) {
            // Catches failures from setEnabled, capture, snapshotPayload and resumeWith alike, so
            // the callback hears about each of them.
            CommandExecutor.reportFailure(callback, e);
        }
    }

        }
    }

}
