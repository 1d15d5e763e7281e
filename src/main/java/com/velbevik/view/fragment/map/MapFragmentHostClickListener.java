/*
 * Loads a POI in the background on click, then moves the host's map to that POI's coordinates.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;

final class MapFragmentHostClickListener implements View.OnClickListener {

    /**
     * Centres the host's map child on the first trip POI that has a location.
     */
    private final MapFragment host;

    public MapFragmentHostClickListener(MapFragment host) {
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        AsyncRunner.runInBackground(new BackgroundTask<Poi>() {
            @Override
            public Poi compute() throws Exception {
                SuggestionDao dao = SuggestionDao.getInstance(host.getContext());
                // Looks up the current accommodation POI id that has a location, then loads its
                // basic record with the same DAO.
                return Poi.loadPoiBasic(Trip.getCurrentAccommodationPoiIdWithLocation(dao), dao);
            }

            @Override
            public void onResult(Poi poi) {
                // The load can finish after the screen closed or before the map exists. A null
                // POI, a gone activity, or a missing map child or map ends here silently.
                if (poi == null || host.isActivityGone() || host.mapFragment == null || host.mapFragment.map == null) {
                    return;
                }
                host.mapFragment.map.moveToCoordinates(poi.getLatitude(), poi.getLongitude());
            }
        });
    }

}
