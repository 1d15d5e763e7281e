/*
 * Passes the fused provider's last known location to LocationUtils.handleLocationResult, together
 * with the request settings captured when the lookup started.
 */
package com.velbevik.dao.services.location;

import android.location.Location;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnSuccessListener;

final class LastLocationSuccessListener
        implements OnSuccessListener {
    private final int requestCode;
    private final boolean allowSettingsDialog;
    private final boolean fromSettings;
    private final LocationService.LocationResultListener listener;
    private final LifecycleOwner owner;

    public LastLocationSuccessListener(
            int requestCode,
            boolean allowSettingsDialog,
            boolean fromSettings,
            LocationService.LocationResultListener listener,
            LifecycleOwner owner
    ) {
        this.requestCode = requestCode;
        this.allowSettingsDialog = allowSettingsDialog;
        this.fromSettings = fromSettings;
        this.listener = listener;
        this.owner = owner;
    }

    @Override
    public final void onSuccess(Object o) {
        int locationRequestCode = this.requestCode;
        boolean showError = this.allowSettingsDialog;
        boolean removeLocationUpdates = this.fromSettings;
        LocationService.LocationResultListener mLocationResultListener = this.listener;
        LifecycleOwner lifecycleOwner = this.owner;
        // By position, false fills handleLocationResult's removeLocationUpdates slot and
        // fromSettings fills its checkCoverage slot. So an out-of-coverage fix reaches onLocation
        // instead of starting a new request. A null last location is passed on unchanged and sent
        // to a single fresh update by handleLocationResult.
        LocationUtils.handleLocationResult(
                locationRequestCode,
                (Location) o,
                showError,
                false,
                removeLocationUpdates,
                mLocationResultListener,
                lifecycleOwner
        );
    }
}
