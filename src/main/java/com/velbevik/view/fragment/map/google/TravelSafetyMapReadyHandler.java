package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.velbevik.background.AsyncRunner;

/**
 * Installs the map click listener first, then starts the bounds load that finishes setting up the
 * map.
 */
final class TravelSafetyMapReadyHandler implements OnMapReadyCallback {
    private final DialogHelper fragment;

    public TravelSafetyMapReadyHandler(DialogHelper fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.setOnMapClickListener(new MapClickHideListener(fragment));
        AsyncRunner.runInBackground(new BoundingBoxLoadTask(fragment));
    }
}
