/*
 * Completion callback for adding geofences: a successful add marks user geofencing enabled, using
 * the context of the registration task's manager, and a failed add changes nothing.
 */
package com.velbevik.services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.services.location.GeofenceManager;

final class GeofenceAddCompleteListener implements OnCompleteListener<Void> {

    private final GeofenceRegistrationTask registrationTask;

    public GeofenceAddCompleteListener(final GeofenceRegistrationTask registrationTask) {
        this.registrationTask = registrationTask;
    }

    @Override
    public final void onComplete(final Task<Void> task) {
        if (task.isSuccessful()) {
            GeofenceManager.setUserGeofenceEnabled(registrationTask.manager.context, true);
        }
    }
}
