package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.location.GeofenceManager;
import com.velbevik.dao.services.location.GeolocationService;
import com.velbevik.tools.ExceptionReporter;

/**
 * BroadcastReceiver for a geofence-triggered intent.
 * Passes the intent to GeolocationService when geofencing is active or the
 * intent comes from the geofence pending intent.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // MODE 1 is set only by GeofenceManager.getPendingIntent. Geofence transitions
            // therefore get through even when the geofencing preference is off.
            if (GeofenceManager.isGeofenceActive(context) || intent.getIntExtra("MODE", -1) == 1) {
                //enqueue the work
                GeolocationService.enqueue(context, intent);
            }
        } catch (final Exception e) {
            // Exceptions are logged and not rethrown, so a failed enqueue ends the broadcast
            // quietly.
            ExceptionReporter.logException(e, false);
        }
    }

}
