/*
 * Listens for taps on the cruise map that do not hit a marker, and closes the fragment's open
 * balloon whatever point was tapped.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class CruiseMapClickListener implements GoogleMap.OnMapClickListener {
    private final CruiseMapFragment fragment;

    public CruiseMapClickListener(CruiseMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapClick(final LatLng point) {
        this.fragment.hideBalloon();
    }
}
