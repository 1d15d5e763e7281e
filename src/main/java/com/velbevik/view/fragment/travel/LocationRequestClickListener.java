/*
 * Asks the owning TransportDialogFragment for a location with request code 305, which its
 * onLocationFound answers by opening directions to the pickup point.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class LocationRequestClickListener implements View.OnClickListener {
    private final TransportDialogFragment fragment;

    LocationRequestClickListener(final TransportDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        this.fragment.requestLocation(305, true, false, true);
    }
}
