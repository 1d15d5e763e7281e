/*
 * Starts fused location updates once the location-settings check succeeds.
 * LocationUtils.checkLocationSettings attaches it to the settings task with the same client,
 * request and callback it built, so updates never begin before the settings are confirmed.
 */
package com.velbevik.dao.services.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.PermissionUtils;

final class LocationUpdatesStarter implements OnSuccessListener {
    private final Context context;
    private final FusedLocationProviderClient locationClient;
    private final LocationRequest locationRequest;
    private final LocationCallback locationCallback;

    public LocationUpdatesStarter(Context context, FusedLocationProviderClient locationClient, LocationRequest locationRequest, LocationCallback locationCallback) {
        this.context = context;
        this.locationClient = locationClient;
        this.locationRequest = locationRequest;
        this.locationCallback = locationCallback;
    }

    @Override
    public final void onSuccess(Object unused) {
        Context context2 = this.context;
        FusedLocationProviderClient locationClient2 = this.locationClient;
        LocationRequest locationRequest2 = this.locationRequest;
        LocationCallback locationCallback2 = this.locationCallback;
        // Updates are requested when either fine or coarse permission is held. Otherwise
        // nothing happens and the callback never fires.
        if (PermissionUtils.hasPermission(context2, "android.permission.ACCESS_FINE_LOCATION") || PermissionUtils.hasPermission(context2, "android.permission.ACCESS_COARSE_LOCATION")) {
            // Looper.myLooper() is the looper of the thread running this listener, which for Play
            // services task listeners added without an executor is the main thread. Updates then
            // continue at the request's interval until the callback removes itself, as
            // SingleLocationCallback and the callback in LocationUtils.requestSingleLocationUpdate
            // do on their first result.
            locationClient2.requestLocationUpdates(locationRequest2, locationCallback2, Looper.myLooper());
        }
    }
}
