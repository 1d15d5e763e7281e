/*
 * Starts a location request on the geofence settings fragment when save is tapped; the location
 * arrives in that fragment's onLocationFound.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class GeofenceSaveClickListener implements View.OnClickListener {
    private final GeofenceSettingsFragment fragment;

    public GeofenceSaveClickListener(GeofenceSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Code 304 is the only request code that onLocationFound acts on.
        fragment.requestLocation(304, true, false, true);
    }
}
