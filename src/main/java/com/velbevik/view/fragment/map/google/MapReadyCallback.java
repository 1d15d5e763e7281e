/*
 * Runs once the GoogleMap is ready for CruiseMapFragment. It installs the balloon-hiding click
 * listener, calls onLoadFinished, then schedules the delayed reload through initLocationListener.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class MapReadyCallback implements OnMapReadyCallback {
    private final CruiseMapFragment fragment;

    public MapReadyCallback(CruiseMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapReady(final GoogleMap map) {
        map.setOnMapClickListener(new CruiseMapClickListener(this.fragment));
        this.fragment.onLoadFinished();

        this.fragment.initLocationListener();
    }
}
