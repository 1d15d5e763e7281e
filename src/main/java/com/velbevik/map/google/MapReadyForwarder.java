package com.velbevik.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Sets up the ready GoogleMap for its fragment, which then hands it to the callback once loaded.
 */
final class MapReadyForwarder implements OnMapReadyCallback {
    private final GoogleMtripMap mtripMap;
    private final OnMapReadyCallback callback;

    public MapReadyForwarder(GoogleMtripMap mtripMap, OnMapReadyCallback callback) {
        this.mtripMap = mtripMap;
        this.callback = callback;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        GoogleMtripMap.setUpMap(mtripMap, callback, googleMap);
    }
}
