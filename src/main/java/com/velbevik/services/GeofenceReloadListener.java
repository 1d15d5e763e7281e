/*
 * Success callback that restarts geofence loading for one voyage: it cancels any running fetch,
 * clears the stored geofences and starts a new GeofenceRegistrationTask, keeping it as the
 * manager's fetchTask.
 */
package com.velbevik.services;

import com.google.android.gms.tasks.OnSuccessListener;

public final class GeofenceReloadListener implements OnSuccessListener<Void> {
    private final GeofenceManager owner;
    private final int requestId;

    public GeofenceReloadListener(final GeofenceManager owner, final int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public final void onSuccess(final Void result) {
        //stop previous running task
        if (owner.fetchTask != null)
            owner.fetchTask.cancel(true);
        if (owner.geofences != null)
            owner.geofences.clear();

        owner.fetchTask = new GeofenceRegistrationTask(owner, requestId).execute();
    }
}
