/*
 * Wraps one of two actions as a Callable, chosen by which constructor is used: the StateHolder
 * form returns a new A5, and the ServiceBinder form checks readiness and then throws.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.A5;

import java.util.concurrent.Callable;

public final class ResultCallable implements Callable {
    public final int mode;
    public final Object target;

    public ResultCallable(StateHolder stateHolder) {
        this.mode = 0;
        this.target = stateHolder;
    }

    public ResultCallable(ServiceBinder serviceBinder, NetworkChangeCallback callback, String text) {
        this.mode = 1;
        this.target = serviceBinder;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                StateHolder stateHolder = (StateHolder) this.target;
                // state is read when call() runs, not when the callable is built.
                return new A5(stateHolder.state);
            default:
                ServiceBinder serviceBinder = (ServiceBinder) this.target;
                serviceBinder.engine.verifyReady();
                BackgroundComponent component = serviceBinder.engine.backgroundComponent;
                MeasurementEngine.checkInitialized(component);
                component.checkOnWorkerThread();
                // Reaching this line always throws, so a mode-1 caller never gets a result from
                // call().
                throw new IllegalStateException("Unexpected call on client side");
        }
    }
}
