/*
 * Reports the result of adding geofences: a failed task is turned into a message by ErrorMessages
 * and shown as a toast, while success is silent.
 */
package com.velbevik.dao.services.location;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class GeofenceTaskCompleteListener
        implements OnCompleteListener {
    private final GeofenceListTask geofenceTask;

    public GeofenceTaskCompleteListener(GeofenceListTask geofenceListTask) {
        this.geofenceTask = geofenceListTask;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            Context context = this.geofenceTask.manager.appContext;
            String errorMessage = ErrorMessages.getErrorMessage(context, task.getException());
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.geofenceTask.manager.appContext, errorMessage, 1).show();
        }
    }
}
