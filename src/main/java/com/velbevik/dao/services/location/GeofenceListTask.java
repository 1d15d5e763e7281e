/*
 * Builds the manager's shared geofence list on a background thread from the points of interest
 * near one location, then registers that list with the geofencing client. doInBackground reads
 * settings and the database, refills manager.geofences and returns whether registration should
 * follow. onPostExecute runs on the main thread and adds the list only when that result is true
 * and both location permissions are held. GeofenceTaskCompleteListener reports any failure of the
 * add call.
 */
package com.velbevik.dao.services.location;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.util.CoordinateValidator;

final class GeofenceListTask extends AsyncTask {
    final GeofenceManager manager;
    final Location location;

    GeofenceListTask(GeofenceManager geofenceManager, Location location) {
        this.manager = geofenceManager;
        this.location = location;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.buildGeofenceList();
    }

    @Override
    protected final void onPostExecute(Object o) {
        // buildGeofenceList returns a boolean on every path, including the catch block, so this
        // Boolean is never null and unboxing it below cannot throw.
        Boolean shouldRegister = (Boolean) o;
        super.onPostExecute(shouldRegister);
        try {
            if (shouldRegister &&
                    PermissionUtils.hasFineAndCoarse(this.manager.appContext)) {
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                // Initial trigger 1 is GeofencingRequest.INITIAL_TRIGGER_ENTER, so a device
                // already inside a fence gets an entry event as soon as the fence is added.
                builder.setInitialTrigger(1);
                builder.addGeofences(this.manager.geofences);
                // The request uses the manager's cached PendingIntent, so every registration is
                // sent to the same broadcast receiver.
                this.manager.geofencingClient.addGeofences(builder.build(), this.manager.getPendingIntent())
                        .addOnCompleteListener(new GeofenceTaskCompleteListener(this));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }


    private Boolean buildGeofenceList() {
        Cursor cursor = null;
        boolean listCleared = false;
        try {
            SuggestionDao dao = SuggestionDao.getInstance(this.manager.appContext);
            AppSettings appSettings = AppSettings.getInstance(this.manager.appContext);
            // When geofencing is off or flagged as having an issue, every POI marked as notified
            // is reset to 0 so it can notify again later, and nothing is registered.
            if (!appSettings.getBoolean("IS_GEOFENCE_ACTIVED", false) ||
                    appSettings.getBoolean("IS_GEOFENCE_AS_ISSUE", false)) {
                dao.execSql("update ZPOI set ZGEOFENCE_NOTIFIED=0 where ZGEOFENCE_NOTIFIED=1");
                return false;
            }
            // With no non-event items there is nothing to fence, so the active flag is switched
            // off and later runs stop at the first check.
            if (!Subject.hasNonEventItems(dao)) {
                appSettings.putBoolean("IS_GEOFENCE_ACTIVED", false);
                return false;
            }
            Location nearestLocation = this.location;
            if (nearestLocation == null) {
                return false;
            }
            cursor = Poi.queryNearbySubjects(new org.mapsforge.geo.GeoPoint(nearestLocation), dao);
            // The shared list is emptied only after the query succeeds. listCleared records that,
            // so the catch block can tell a partial list from this run apart from a stale list
            // left by an earlier run.
            this.manager.geofences.clear();
            listCleared = true;
            // Radius in metres, never below 10. For example, a stored value of 4 gives 10 and 150
            // gives 150. Without a stored value, MapManager's refreshInterval is used.
            float radius = Math.max(10.0f, appSettings.getFloat("GEOFENCE_RADIUS_KEY",
                    (float) MapManager.obtain(this.manager.appContext).refreshInterval));
            while (cursor != null && cursor.moveToNext() && nearestLocation != null && this.manager.geofences != null) {
                double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                double lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));

                // A row with invalid coordinates is skipped, so one bad row does not stop the rest
                // of the list from being built.
                if (!CoordinateValidator.isValidCoordinate(lat, lon)) {
                    continue;
                }
                // The request ID is the row's _id as text, which ties an event back to its row.
                // Expiry 21,600,000 ms is 6 hours, and transition type 1 is
                // GEOFENCE_TRANSITION_ENTER.
                Geofence geofence = new Geofence.Builder()
                        .setRequestId("" + cursor.getInt(cursor.getColumnIndex("_id")))
                        .setCircularRegion(lat, lon, radius)
                        .setExpirationDuration(21600000L)
                        .setTransitionTypes(1)
                        .build();
                this.manager.geofences.add(geofence);
            }
            // The same two flags are read again after the loop. If they no longer allow
            // geofencing, the list just built is cleared and not registered.
            if (appSettings.getBoolean("IS_GEOFENCE_ACTIVED", false) &&
                    !appSettings.getBoolean("IS_GEOFENCE_AS_ISSUE", false)) {
                return this.manager.geofences.isEmpty() ? false : true;
            }
            this.manager.geofences.clear();
            return false;

        } catch (Exception e) {
            // After a failure, registration still goes ahead only if this run cleared the list and
            // added at least one fence. A failure before the clear returns false.
            ExceptionReporter.logException(e, false);
            // Register whatever geofences were collected before the failure
            return listCleared && !this.manager.geofences.isEmpty();
        } finally {
            // Runs on every return path, including the early returns where no query ran and cursor
            // is still null.
            CommonUtils.closeCursor(cursor);
        }
    }
}
