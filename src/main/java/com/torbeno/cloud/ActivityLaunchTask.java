/*
 * Runs one of several deferred actions chosen by kind, casting receiver, payload and completion to
 * the types that kind expects. Kind 0 starts an activity from the host held by an
 * ActivityRequestTracker and resolves a CompletableFuture. Kind 1 hands a name to the measurement
 * object inside FirebaseAnalytics and resolves a ResultCompletion. Kind 2 and every other value
 * queue work on the current connection session's worker queue and resume a coroutine callback.
 * Each branch catches Exception and reports it through its own completion object instead of
 * letting it escape run.
 */
package com.torbeno.cloud;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.internal.measurement.I3;
import com.google.android.gms.internal.measurement.X3;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;

import bridge.AnalyticsHolder;
import bridge.CommandCallback;
import command.CommandExecutor;
import connection.ConnectionManager;
import runtime.ConnectionSession;
import runtime.SessionLogTask;
import tasks.ResultCompletion;
import work.WorkerTask;

import kotlin.Result;
import kotlin.Unit;

public final class ActivityLaunchTask implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 are matched explicitly, and any other value takes the
     * default branch.
     */
    public final int kind;
    public final Object receiver;
    /**
     * For kinds 2 and above, payload is the CommandCallback and completion is not read.
     */
    public final Object payload;
    public final Object completion;

    public ActivityLaunchTask(int kind, Object receiver, Object payload, Object completion) {
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
        this.completion = completion;
    }

    @Override
    public void run() {
        switch (kind) {
    case 0: {
                ActivityRequestTracker tracker =
                        (ActivityRequestTracker) receiver;
                Intent intent = (Intent) payload;
                CompletableFuture<Void> completion =
                        (CompletableFuture<Void>) this.completion;
                try {
                    // closed is read under the tracker's monitor, the same way
                    // ActivityRequestTracker reads it, and the lock is released before the
                    // activity is touched.
                    synchronized (tracker) {
                        if (tracker.closed) {
                            throw new IllegalStateException("原生窗口不可用");
                        }
                    }
                    // The activity is only weakly held, so it may already be gone. A null or
                    // finishing activity fails the future with the same message as a closed
                    // tracker.
                    Activity activity =
                            (Activity) ((WeakReference<?>) tracker.activityRef.ref).get();
                    if (activity == null || activity.isFinishing()) {
                        throw new IllegalStateException("原生窗口不可用");
                    }
                    activity.startActivity(intent);
                    completion.complete(null);
                } catch (Exception e) {
                    // Failures from startActivity also land here, so callers see them only through
                    // the future.
                    completion.completeExceptionally(e);
                }
                return;
            }

            case 1: {
                AnalyticsHolder holder = (AnalyticsHolder) receiver;
                String name = (String) payload;
                ResultCompletion completion =
                        (ResultCompletion) this.completion;
                try {
                    FirebaseAnalytics analytics = holder.analytics;
                    X3 measurement = analytics.a_3;
                    measurement.a(new I3(measurement, name, 0));
                    completion.setResult(null);
                } catch (Exception e) {
                    completion.setException(e);
                }
                return;
            }

            case 2: {
                String name = (String) receiver;
                CommandCallback callback = (CommandCallback) payload;
                try {
                    ConnectionSession session =
                            ConnectionManager.getInstance().session;
                    // The work is only enqueued, not awaited: the callback resumes with Unit as
                    // soon as the task is accepted by the queue.
                    session.workers.queue.execute(new WorkerTask(11, session, name));
                    callback.resumeWith(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
                } catch (Exception e) {
                    // Any exception from looking up the session or enqueuing goes to
                    // CommandExecutor.reportFailure instead of resuming with success.
                    CommandExecutor.reportFailure(callback, e);
                }
                return;
            }

            default: {
                String name = (String) receiver;
                CommandCallback callback = (CommandCallback) payload;
                try {
                    ConnectionSession session =
                            ConnectionManager.getInstance().session;
                    // Elapsed time is taken when this runnable runs, not when the task itself
                    // executes; e.g. a startTime of 1000 and a current time of 4500 passes 3500.
                    long elapsed =
                            System.currentTimeMillis() - session.startTime;
                    session.workers.queue.submit(new SessionLogTask(session, elapsed, name));
                    callback.resumeWith(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
                } catch (Exception e) {
                    CommandExecutor.reportFailure(callback, e);
                }
            }
        }
    }

}
