/*
 * Closes the geofence settings dialog when its back button is tapped, by calling dismiss on the
 * fragment it holds.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class GeofenceDismissClickListener implements View.OnClickListener {
    private final GeofenceSettingsFragment fragment;

    public GeofenceDismissClickListener(GeofenceSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
