/*
 * Continues fragment setup once the Google map is ready: it installs the map-click handler, then
 * reads the fragment's arguments and the stored bounds on a background thread. Back on the result
 * callback, it either configures the map and starts location handling, or reports that no map is
 * available.
 */
package com.velbevik.view.fragment.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;

final class MapReadyHandler implements OnMapReadyCallback {
    private final SafetyPoiMapFragment fragment;

    public MapReadyHandler(SafetyPoiMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        map.setOnMapClickListener(new MapClickHandler(this.fragment));
        AsyncRunner.runInBackground(new BackgroundTask<BoundingBox>() {
            @Override
            public void onPrepare() {
            }

            @Override
            public BoundingBox compute() throws Exception {
                // prepareData must run here, before the result step, because initLocation reads
                // the POI and score coordinate it fills in.
                MapReadyHandler.this.fragment.prepareData();
                return BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(MapReadyHandler.this.fragment.getContext()));
            }

            @Override
            public void onResult(BoundingBox param) {
                // The fragment may have been detached while the background work ran, so the result
                // is dropped.
                if (MapReadyHandler.this.fragment.isActivityGone()) {
                    return;
                }
                if (MapReadyHandler.this.fragment.map != null) {
                    // onLoadFinished installs the info window adapter before any marker can be
                    // shown, and initLocationListener schedules the first marker load only after
                    // the camera has been placed.
                    MapReadyHandler.this.fragment.onLoadFinished();
                    ((GoogleMtripMap) MapReadyHandler.this.fragment.map).showMapDef(param, false, false);
                    MapReadyHandler.this.fragment.initLocation();
                    MapReadyHandler.this.fragment.initLocationListener();
                    ((GoogleMtripMap) MapReadyHandler.this.fragment.map).setEnableMyLocation(true);
                } else if (MapReadyHandler.this.fragment.map == null) {
                    MapReadyHandler.this.fragment.onNoMapAvailable();
                }
            }
        });
    }
}
