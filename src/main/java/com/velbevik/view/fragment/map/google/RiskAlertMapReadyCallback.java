/*
 * Bridges the map readiness event to RiskAlertFragment: it finishes the fragment's load step, then
 * schedules the first data load through initLocationListener.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

final class RiskAlertMapReadyCallback implements OnMapReadyCallback {
    private final RiskAlertFragment fragment;

    public RiskAlertMapReadyCallback(final RiskAlertFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onMapReady(final GoogleMap map) {
        fragment.onLoadFinished();
        fragment.initLocationListener();
    }
}
