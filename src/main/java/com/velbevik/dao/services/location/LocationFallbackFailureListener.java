/*
 * Turns a failed location task into a logged exception plus a null onSuccess call, so the result
 * listener is still answered.
 */
package com.velbevik.dao.services.location;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.tools.ExceptionReporter;

final class LocationFallbackFailureListener
        implements OnFailureListener {
    private final LocationService.LocationResultListener listener;

    public LocationFallbackFailureListener(LocationService.LocationResultListener resultListener) {
        this.listener = resultListener;
    }

    @Override
    public final void onFailure(Exception e) {
        LocationService.LocationResultListener listener = this.listener;
        ExceptionReporter.logException(e, false);
        // Null stands for no location here. The listener must not be null and must accept a null
        // argument.
        listener.onSuccess(null);
    }
}
