/*
 * Turns Google's map-loaded event into an OnMapReadyCallback call, passing along the GoogleMap
 * given at construction. A null callback makes the event a no-op.
 */
package com.velbevik.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MapLoadedListener implements GoogleMap.OnMapLoadedCallback {
    private final OnMapReadyCallback callback;
    private final GoogleMap map;

    public MapLoadedListener(OnMapReadyCallback callback, GoogleMap map) {
        this.callback = callback;
        this.map = map;
    }

    @Override
    public final void onMapLoaded() {
        if (callback != null){
            callback.onMapReady(map);
        }
    }
}
