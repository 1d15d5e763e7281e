/*
 * Schedules the location worker again when the device finishes booting or this app's package is
 * replaced, but only when geofencing is flagged active. Other actions and a null intent do
 * nothing, and any error is logged.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.location.GeofenceManager;
import com.velbevik.dao.services.location.LocationWorker;
import com.velbevik.tools.ExceptionReporter;

public class LocationBroadcastReceiver extends BroadcastReceiver {

    /*****************************************************************************
     *                                                             Lifecycle Overriding
     **/
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final boolean isPackageReplaced = intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction());
            final boolean isBootCompleted = intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
            // The active check runs first, so it is evaluated even for unrelated actions.
            if (GeofenceManager.isGeofenceActive(context) && (isBootCompleted || isPackageReplaced)) {
                LocationWorker.schedule(context);
            }
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
