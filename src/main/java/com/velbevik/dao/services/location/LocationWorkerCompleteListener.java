/*
 * Passes the completion of a last-location task, successful or not, to
 * LocationWorker.onLastLocationComplete together with the worker that started it.
 */
package com.velbevik.dao.services.location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class LocationWorkerCompleteListener
        implements OnCompleteListener {
    private final LocationWorker worker;

    public LocationWorkerCompleteListener(LocationWorker locationWorker) {
        this.worker = locationWorker;
    }

    @Override
    public final void onComplete(Task task) {
        LocationWorker.onLastLocationComplete(this.worker, task);
    }
}
