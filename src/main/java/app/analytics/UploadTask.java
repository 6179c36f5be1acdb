/*
 * Base for components whose flush() forwards to the owning AppMeasurementImpl's uploader once
 * requireComponent has checked it.
 */
package app.analytics;

import com.google.android.gms.internal.measurement.t4;

public abstract class UploadTask extends core.BaseComponent {
    @Override
    public final void flush() {
        t4 measurementUploader = ((AppMeasurementImpl) this.owner).uploader;
        AppMeasurementImpl.requireComponent(measurementUploader);
        measurementUploader.m();
    }

    public UploadTask(AppMeasurementImpl appMeasurementImpl) {
        super(appMeasurementImpl);
    }
}
