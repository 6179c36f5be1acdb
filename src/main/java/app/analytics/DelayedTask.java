/*
 * Runs one deferred job, picked by the kind given at construction, when the inherited execute()
 * hook is called. The target is cast to the type that kind expects, so kind and target must be
 * supplied as a matching pair. Kind 0 asks the batch store for queued sGTM client batches; if any
 * come back, it broadcasts BATCHES_AVAILABLE to the first batch's package and records the time,
 * and in every case it then reschedules uploads. Kinds 1 to 3 and the default branch hand control
 * to the target's own methods or to the scheduler.
 */
package app.analytics;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.internal.measurement.F4;
import com.google.android.gms.internal.measurement.H4;
import com.google.android.gms.internal.measurement.I4;
import com.google.android.gms.internal.measurement.j4;
import com.google.android.gms.internal.measurement.m4;
import com.google.android.gms.internal.measurement.w4;

import java.util.List;

public final class DelayedTask extends ConfigUnavailableException {
    /**
     * Selects the branch in execute(): 0, 1, 2 and 3 each have a case, and every other value falls
     * to the default branch, which casts target to I4.
     */
    public final int kind;
    public final Object target;

    public DelayedTask(Object target, TaskHost host, int kind) {
        super(host);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute() {
        // If a target has the wrong type for its kind, the cast in that case throws
        // ClassCastException before any work is done.
        switch (this.kind) {
            case 0:
                MeasurementEngine engine = (MeasurementEngine) this.target;
                // The worker-thread check runs before the batch store is touched.
                engine.worker().checkOnWorkerThread();
                m4 batchStore = engine.batchStore;
                MeasurementEngine.checkInitialized(batchStore);
                // Only the first returned batch is used; its package name is the one app that
                // receives the broadcast.
                List batches = batchStore.w(null, UploadFilter.forType(H4.SGTM_CLIENT), 1);
                if (!batches.isEmpty()) {
                    String packageName = ((QueuedBatch) batches.get(0)).packageName;
                    engine.logger().debug.logWithArg("[sgtm] Processing next sGTM batch for app", packageName);
                    // getClass() is called only so that a null clock throws NullPointerException
                    // here; the time itself comes from SystemClock.
                    engine.clock().getClass();
                    // elapsedRealtime counts from boot, including deep sleep, so lastBatchTime is
                    // not a wall-clock time.
                    engine.lastBatchTime = SystemClock.elapsedRealtime();
                    Intent intent = new Intent();
                    intent.setAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
                    intent.setPackage(packageName);
                    Context context = engine.host.context;
                    if (Build.VERSION.SDK_INT < 34) {
                        context.sendBroadcast(intent);
                    } else {
                        // From Android 14 the broadcast is sent with explicit options
                        BroadcastHelper.sendBroadcastWithOptions(context, intent, BroadcastHelper.withShareIdentity(BroadcastOptions.makeBasic()).toBundle());
                    }
                }
                // This runs whether or not a batch was found, so an empty queue still leads to a
                // new upload schedule.
                engine.scheduleUpload();
                return;
            case 1:
                ((tasks.DelayedAction) this.target).runDelayed();
                return;
            case 2:
                w4 sessionComponent = (w4) this.target;
                sessionComponent.m();
                AppMeasurementImpl appMeasurementImpl = (AppMeasurementImpl) sessionComponent.q;
                appMeasurementImpl.clock.getClass();
                // SystemClock is read separately here and again for usageTracker, so the two times
                // can differ by however long n takes.
                sessionComponent.n(false, false, SystemClock.elapsedRealtime());
                UsageTracker usageTracker = appMeasurementImpl.usageTracker;
                AppMeasurementImpl.checkComponent(usageTracker);
                appMeasurementImpl.clock.getClass();
                usageTracker.recordTime(SystemClock.elapsedRealtime());
                return;
            case 3:
                components.BaseComponent uploadComponent = (F4) this.target;
                uploadComponent.logger().debug.log("[sgtm] Starting client upload from DelayedRunnable");
                WorkScheduler scheduler = ((AppMeasurementImpl) uploadComponent.host).scheduler;
                AppMeasurementImpl.checkScheduler(scheduler);
                // The upload is not done inline; a new j4 built from 3 and this task is posted to
                // the scheduler instead.
                scheduler.post(new j4(3, this));
                return;
            default:
                // Any kind other than 0 to 3 ends up here.
                I4 uploader = (I4) this.target;
                uploader.s();
                uploader.d().debug.log("Starting upload from DelayedRunnable");
                uploader.r.r();
                return;
        }
    }
}
