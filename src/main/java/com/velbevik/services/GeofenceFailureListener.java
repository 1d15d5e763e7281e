/*
 * Failure callback for geofencing tasks that holds a context and drops every reported exception
 * without logging or retrying.
 */
package com.velbevik.services;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;

public final class GeofenceFailureListener implements OnFailureListener {
    private final Context context;

    public GeofenceFailureListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onFailure(final Exception e) {
        //do nothing
    }
}
