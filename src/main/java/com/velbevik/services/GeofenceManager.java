/*
 * Holds the geofencing client, the list of geofences to register and one cached broadcast
 * PendingIntent for this app's geofence transitions. GeofenceRegistrationTask fills the list and
 * registers it through getPendingIntent. GeofenceReloadListener cancels and replaces fetchTask and
 * clears the list. These public fields are therefore shared mutable state with no locking. A
 * static helper removes geofences by request id without needing an instance.
 */
package com.velbevik.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.tools.ExceptionReporter;

import java.util.ArrayList;
import java.util.List;

public final class GeofenceManager {

    /*****************************************************************************
     *                                                               Attributes
     **/
    public final GeofencingClient geofencingClient;
    /**
     * cached pending intent for geofence transitions.
     */
    public PendingIntent pendingIntent;

    /**
     * Replaced by GeofenceRegistrationTask on each load and cleared by GeofenceReloadListener
     * before a reload.
     */
    protected ArrayList<Geofence> geofences = new ArrayList<>();
    public Context context;

    public AsyncTask<Void, Void, Boolean> fetchTask;

    /*****************************************************************************
     *                                                               Constructor & Lifecycle Overriding
     **/
    public GeofenceManager(final Context context) {
        // The application context is kept so a long-lived manager holds no activity.
        this.context = context.getApplicationContext();
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /*****************************************************************************
     *                                                               Public Action
     **/
    /**
     * remove the geofences with the given request ids.
     */
    public static void removeGeofences(final List<String> geofenceList, final Context context) {
        try {
            // An empty list returns before any client call; a null list throws and the exception
            // is logged.
            if (geofenceList.isEmpty()) return;
            LocationServices.getGeofencingClient(context).removeGeofences(geofenceList)
                    .addOnSuccessListener(NoOpSuccessListener.INSTANCE)
                    .addOnFailureListener(new ContextFailureListener(context));
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public final PendingIntent getPendingIntent() {
        // Built once and reused, so every registration uses the same PendingIntent. The MODE 1
        // extra lets GeofenceBroadcastReceiver accept its broadcasts even when geofencing is not
        // flagged active.
        if (pendingIntent != null) return pendingIntent;

        final Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        intent.putExtra("MODE", 1);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public final PendingIntent getGeofencePendingIntent() {
        return getPendingIntent();
    }
}
