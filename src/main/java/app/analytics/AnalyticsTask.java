/*
 * Runs one of two measurement jobs as a Runnable: storing a session timeout, or wiping local
 * analytics state. The constructor fixes the action code, a millisecond value and the delegate.
 * run() switches on the action and reaches the owning AppMeasurementImpl through the delegate. The
 * reset path works through the session tracker, identity store, session preferences and event
 * manager in a fixed order, then posts a follow-up EventTask and requests an instance id.
 */
package app.analytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.C4;
import com.google.android.gms.internal.measurement.w4;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class AnalyticsTask implements Runnable {
    public final long millis;
    public final MeasurementDelegate delegate;
    public final int action;

    // Action 0 stores the session timeout; any other action resets the analytics data.
    public AnalyticsTask(MeasurementDelegate measurementDelegate, long millis, int action) {
        // Only actions other than 1 null-check the delegate here; action 1 stores it as given, so
        // a null delegate only fails once run() dereferences it.
        this.action = action;
        switch (action) {
            case 1:
                this.millis = millis;
                this.delegate = measurementDelegate;
                return;
            default:
                this.millis = millis;
                Objects.requireNonNull(measurementDelegate);
                this.delegate = measurementDelegate;
                return;
        }
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                AppMeasurementImpl appMeasurementImpl = (AppMeasurementImpl) this.delegate.owner;
                SessionPreferences sessionPreferences = appMeasurementImpl.sessionPreferences;
                // Preferences must be initialized before the timeout is written, and the same
                // millis value is then logged at info level.
                AppMeasurementImpl.requireInitialized(sessionPreferences);
                long timeout = this.millis;
                sessionPreferences.sessionTimeout.set(timeout);
                LatencyResult latencyResult = appMeasurementImpl.logger;
                AppMeasurementImpl.requireComponent(latencyResult);
                latencyResult.info.log("Session timeout duration set", Long.valueOf(timeout));
                break;
            default:
                MeasurementDelegate measurementDelegate = this.delegate;
                // Both guards run before any state changes, so a failed check leaves every store
                // as it was.
                measurementDelegate.checkInitialized();
                measurementDelegate.checkNotMain();
                AppMeasurementImpl measurement = (AppMeasurementImpl) measurementDelegate.owner;
                LatencyResult resetLogger = measurement.logger;
                AppMeasurementImpl.requireComponent(resetLogger);
                resetLogger.info.log("Resetting analytics data (FE)");
                C4 tracker = measurement.sessionTracker;
                AppMeasurementImpl.requireStarted(tracker);
                tracker.m();
                w4 timer = tracker.v;
                timer.t.d();
                AppMeasurementImpl timerOwner = (AppMeasurementImpl) timer.q;
                // getClass() on the clock acts only as a null check; both timer fields then get
                // one elapsedRealtime reading, so they start out equal.
                timerOwner.clock.getClass();
                timer.r = SystemClock.elapsedRealtime();
                timer.s = timer.r;
                measurement.identityStore().reset();
                // The enabled state is read before the preferences are rewritten, so it can be
                // written back into them and into the delegate afterwards.
                boolean enabled = !measurement.isMeasurementDisabled();
                SessionPreferences preferences = measurement.sessionPreferences;
                AppMeasurementImpl.requireInitialized(preferences);
                // Here the task's millis value becomes the reset time, whereas action 0 uses it as
                // the timeout.
                preferences.resetTime.set(this.millis);
                AppMeasurementImpl preferencesOwner = (AppMeasurementImpl) preferences.owner;
                SessionPreferences ownerPreferences = preferencesOwner.sessionPreferences;
                AppMeasurementImpl.requireInitialized(ownerPreferences);
                // The instance id is cleared only when a non-empty one is stored.
                if (!TextUtils.isEmpty(ownerPreferences.instanceId.get())) {
                    preferences.instanceId.set(null);
                }
                preferences.sessionCount.set(0L);
                preferences.engagementTime.set(0L);
                // When the config manages measurement enablement, the stored flag is left as it
                // is.
                if (!preferencesOwner.config.isManagedByConfig()) {
                    preferences.setMeasurementEnabled(enabled);
                }
                preferences.pendingValue.set(null);
                preferences.pendingTimestamp.set(0L);
                preferences.pendingBundle.put(null);
                EventManager eventManager = measurement.eventManager();
                eventManager.checkInitialized();
                eventManager.checkNotMain();
                // Upload settings are captured before the event state is reset and the event store
                // cleared, then handed to an EventTask with action 0 posted on the event manager.
                UploadSettings uploadSettings = eventManager.createUploadSettings(false);
                eventManager.resetState();
                ((AppMeasurementImpl) eventManager.owner).eventStore().clear();
                eventManager.post(new EventTask(eventManager, uploadSettings, 0));
                AppMeasurementImpl.requireStarted(tracker);
                tracker.u.n();
                // The delegate's flag mirrors the value read before the reset began.
                measurementDelegate.measurementEnabled = enabled;
                // A new, empty AtomicReference is supplied for the requested instance id.
                measurement.eventManager().requestInstanceId(new AtomicReference());
                break;
        }
    }
}
