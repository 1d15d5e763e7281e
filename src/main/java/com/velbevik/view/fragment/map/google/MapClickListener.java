/*
 * Listens for taps on the map surface and answers every one by calling the fragment's hideBalloon;
 * the tapped coordinates are not used.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MapClickListener implements GoogleMap.OnMapClickListener {

    private final AbstractGoogleMapFragment fragment;

    public MapClickListener(final AbstractGoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMapClick(final LatLng position) {
        fragment.hideBalloon();
    }
}
