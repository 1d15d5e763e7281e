/*
 * Runs when a geofence task succeeds. It clears the issue flag, then either restarts the
 * list-building task for the stored location or empties the shared list when geofencing is
 * inactive or no location is known. It then marks geofences as registered and records the location
 * on the manager.
 */
package com.velbevik.dao.services.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Placeholder;

final class GeofenceRegisterListener
        implements OnSuccessListener {
    private final GeofenceManager manager;
    private final AppSettings prefs;
    private final Location location;

    public GeofenceRegisterListener(GeofenceManager geofenceManager, AppSettings prefs, Location location) {
        this.manager = geofenceManager;
        this.prefs = prefs;
        this.location = location;
    }

    @Override
    public final void onSuccess(Object o) {
        // Clearing this flag first matters, because GeofenceListTask returns without registering
        // while IS_GEOFENCE_AS_ISSUE is true.
        prefs.putBoolean("IS_GEOFENCE_AS_ISSUE", false);
        Placeholder placeholder = new Placeholder();
        try {
            // Any task still running is cancelled so two builds do not refill the shared list at
            // once.
            if (manager.updateTask != null) {
                manager.updateTask.cancel(true);
            }
            if (!AppSettings.getInstance(manager.appContext).getBoolean("IS_GEOFENCE_ACTIVED", false)) {
                if (manager.geofences != null) {
                    manager.geofences.clear();
                }
            } else {
                Location deviceLocation = location;
                if (deviceLocation == null) {
                    if (manager.geofences != null) {
                        manager.geofences.clear();
                    }
                } else {
                    if (manager.updateTask != null) {
                        manager.updateTask.cancel(true);
                    }
                    // The new task is stored on the manager so the next success can cancel it
                    // before starting another.
                    manager.updateTask = new GeofenceListTask(manager, deviceLocation).execute(new Void[0]);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        // These two lines run even when the block above threw, because the catch only logs the
        // exception.
        prefs.putBoolean("IS_GEOFENCE_REGISTRED", true);
        manager.lastLocation = location;
    }
}
