/*
 * Receives failures of a Play services geofence task for a GeofenceManager and does nothing with
 * them.
 */
package com.velbevik.dao.services.location;

import com.google.android.gms.tasks.OnFailureListener;

final class GeofenceFailureListener
        implements OnFailureListener {
    private final GeofenceManager manager;

    public GeofenceFailureListener(GeofenceManager geofenceManager) {
        this.manager = geofenceManager;
    }

    @Override
    public final void onFailure(Exception e) {
    }
}
