package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * A tap on empty map closes any open balloon. Marker taps go to onMarkerClick instead.
 */
final class MapClickHideListener implements GoogleMap.OnMapClickListener {
    private final DialogHelper fragment;

    public MapClickHideListener(DialogHelper fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapClick(LatLng latLng) {
        this.fragment.hideBalloon();
    }
}
