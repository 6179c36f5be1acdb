/*
 * Records a new default for data collection on the owning AppMeasurementImpl. It logs when that
 * default was already set, warns when the effective state disagrees with it, and then asks the
 * delegate to update data collection.
 */
package app.analytics;

import java.util.Objects;

public final class DataCollectionDefaultTask implements Runnable {
    public final boolean collectionEnabled;
    public final MeasurementDelegate service;

    public DataCollectionDefaultTask(MeasurementDelegate service, boolean collectionEnabled) {
        this.collectionEnabled = collectionEnabled;
        this.service = Objects.requireNonNull(service);
    }

    @Override
    public final void run() {
        Logger2 logger;
        MeasurementDelegate measurementService = this.service;
        AppMeasurementImpl appMeasurement = (AppMeasurementImpl) measurementService.owner;
        boolean wasEnabled = appMeasurement.isEnabled();
        Boolean previousDefault = appMeasurement.dataCollectionDefault;
        // A stored null counts as false, so setting false over null still logs "already set".
        final boolean previousDefaultEnabled = previousDefault != null && previousDefault;
        appMeasurement.dataCollectionDefault = this.collectionEnabled;
        if (previousDefaultEnabled == this.collectionEnabled) {
            logger = appMeasurement.logger;
            AppMeasurementImpl.ensureInitialized(logger);
            logger.debug.logValue("Default data collection state already set to", this.collectionEnabled);
        }
        // Warns when isEnabled() did not change across the assignment, or when it differs from the
        // new default. For example, if wasEnabled is true, the new default is false and isEnabled
        // stays true, the warning fires.
        if (appMeasurement.isEnabled() == wasEnabled || appMeasurement.isEnabled() != (appMeasurement.dataCollectionDefault != null && appMeasurement.dataCollectionDefault)) {
            logger = appMeasurement.logger;
            AppMeasurementImpl.ensureInitialized(logger);
            logger.warning.logValues(this.collectionEnabled, wasEnabled, "Default data collection is different than actual status");
        }
        measurementService.updateDataCollection();
    }
}
