package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.velbevik.background.AsyncRunner;

/**
 * Installs the map click listener first, then starts the bounds load that finishes setting up the
 * map.
 */
final class MapReadyHandler2 implements OnMapReadyCallback {
    private final DialogHelper dialog;

    public MapReadyHandler2(DialogHelper dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.setOnMapClickListener(new MapClickHideListener(dialog));
        AsyncRunner.runInBackground(new BoundingBoxLoadTask(dialog));
    }
}
