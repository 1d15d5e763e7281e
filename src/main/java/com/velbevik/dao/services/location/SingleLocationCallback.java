/*
 * One-shot location callback. On its first result it unregisters itself from the fused provider,
 * caches the reported location, and passes it to the listener only when its coordinates are valid.
 */
package com.velbevik.dao.services.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.velbevik.location2.LocationCache;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.CoordinateValidator;

final class SingleLocationCallback
        extends LocationCallback {
    final Context context;
    final LocationService.LocationResultListener listener;

    SingleLocationCallback(Context context, LocationService.LocationResultListener locationResultListener) {
        this.context = context;
        this.listener = locationResultListener;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        try {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this.context);
            // Removal happens before anything else, so later batches never reach the listener. It
            // still happens when the listener is null.
            client.removeLocationUpdates(this);
            LocationService.LocationResultListener locationResultListener = this.listener;
            if (locationResultListener != null && locationResult != null) {
                Location location = locationResult.getLastLocation();
                // The location is cached before the validity check, so the cache also receives a
                // null or out-of-range fix.
                LocationCache.getInstance().setLocation(location);
                // An invalid or null fix ends here with no listener call of any kind.
                if (location != null &&
                        CoordinateValidator.isValidCoordinate(location.getLatitude(), location.getLongitude())) {
                    this.listener.onSuccess(location);
                }
            }
        } catch (Exception e) {
            // Any failure, including one in the listener's onSuccess, is only logged.
            ExceptionReporter.logException(e, false);
        }
    }
}
