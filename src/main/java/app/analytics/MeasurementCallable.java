/*
 * Callable that queries the owning service's measurement store with an app id, origin and property
 * name. Each call first runs ensureReady on the manager and requireInitialized on its store. Kinds
 * 0 and 1 then return store.n0, and kind 2 or any other value returns store.r0, each with the same
 * three arguments.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.m4;

import java.util.concurrent.Callable;

public final class MeasurementCallable implements Callable {
  public final int kind;
  public final String appId;
  public final String origin;
  public final String propertyName;
  public final MeasurementService owner;

  /**
   * Argument order differs from field order: kind comes last.
   */
  public MeasurementCallable(
          MeasurementService owner, String appId, String origin, String propertyName, int kind) {
    this.kind = kind;
    this.appId = appId;
    this.origin = origin;
    this.propertyName = propertyName;
    this.owner = owner;
  }

  @Override
  public final Object call() {
    switch (kind) {
      case 0:
        MeasurementService owner = this.owner;
        // In every branch, ensureReady is called before the store field is read.
        owner.manager.ensureReady();
        m4 store = owner.manager.store;
        MeasurementManager.requireInitialized(store);
        return store.n0(
                appId, origin, propertyName);
      case 1:
        MeasurementService owner2 = this.owner;
        owner2.manager.ensureReady();
        m4 store2 = owner2.manager.store;
        MeasurementManager.requireInitialized(store2);
        return store2.n0(
                appId, origin, propertyName);
      case 2:
        MeasurementService owner3 = this.owner;
        owner3.manager.ensureReady();
        m4 store3 = owner3.manager.store;
        MeasurementManager.requireInitialized(store3);
        return store3.r0(
                appId, origin, propertyName);
      default:
        MeasurementService owner4 = this.owner;
        owner4.manager.ensureReady();
        m4 store4 = owner4.manager.store;
        MeasurementManager.requireInitialized(store4);
        return store4.r0(
                appId, origin, propertyName);
    }
  }
}
