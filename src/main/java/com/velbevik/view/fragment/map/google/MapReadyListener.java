/*
 * Bridges the map's asynchronous ready callback to the fragment: once the GoogleMap instance is
 * available it is passed unchanged to the fragment's initMap.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MapReadyListener implements OnMapReadyCallback {

    private final AbstractGoogleMapFragment fragment;

    public MapReadyListener(final AbstractGoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        fragment.initMap(map);
    }
}
