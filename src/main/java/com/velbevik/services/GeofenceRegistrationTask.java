/*
 * Loads a voyage's geofences off the main thread and, back on the main thread, registers them when
 * fine and coarse location are both granted. doInBackground stores the list in the shared manager
 * and reports whether any were found. onPostExecute then sets IS_GEOFENCE_ACTIVED and asks the
 * client to add the geofences with the manager's cached PendingIntent. It schedules the next
 * geofence notification whenever permissions are granted, even if loading failed.
 */
package com.velbevik.services;

import android.os.AsyncTask;

import com.google.android.gms.location.GeofencingRequest;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.NotificationQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;

final class GeofenceRegistrationTask extends AsyncTask<Void, Void, Boolean> {
    final GeofenceManager manager;
    final int voyageId;

    GeofenceRegistrationTask(final GeofenceManager manager, final int voyageId) {
        this.manager = manager;
        this.voyageId = voyageId;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        getClass().getName();
        try {
            //load the geofences of the voyage
            manager.geofences = NotificationQueries.loadGeofences(voyageId, AppSettings.getShareId(manager.context), SuggestionDao.getInstance(manager.context));
            // An empty list counts as failure, so no request with zero geofences is ever built.
            if (manager.geofences.isEmpty()) return false;
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }


        return true;
    }

    @Override
    protected void onPostExecute(final Boolean isSuccessful) {
        super.onPostExecute(isSuccessful);
        try {
            if (PermissionUtils.hasFineAndCoarse(manager.context)) {
                if (isSuccessful) {
                    AppSettings.getInstance(manager.context).putBoolean("IS_GEOFENCE_ACTIVED", true);
                    final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                    // An initial trigger of 0 sets none of the enter, exit or dwell flags, so
                    // being inside a fence at registration fires no transition.
                    builder.setInitialTrigger(0);
                    builder.addGeofences(manager.geofences);

                    manager.geofencingClient.addGeofences(builder.build(), manager.getPendingIntent())
                            .addOnCompleteListener(new GeofenceAddCompleteListener(this));
                }
                // Runs right after the add request is sent, not after it completes, and also when
                // loading failed.
                NotificationReceiver.scheduleNextGeofence(true, voyageId, manager.context, false);
            }
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
