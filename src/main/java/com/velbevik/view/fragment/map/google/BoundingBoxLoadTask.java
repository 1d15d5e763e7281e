/*
 * Reads the default bounding box from the suggestion database in the background, then, back on the
 * result callback, frames the map on it and starts location handling, or reports that no map is
 * available.
 */
package com.velbevik.view.fragment.map.google;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;

final class BoundingBoxLoadTask extends BackgroundTask {
    final DialogHelper fragment;

    BoundingBoxLoadTask(DialogHelper fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(final Object box) {
        // Returns without touching the map once the host activity is gone.
        if(fragment.isActivityGone())
            return;

        if(fragment.map != null) {

            // Installs the info window adapter first, then moves the map to the box and starts
            // location handling.
            fragment.onLoadFinished();
            ((GoogleMtripMap) fragment.map).showMapDef((BoundingBox) box, false, false);

            fragment.initLocation();
            fragment.initLocationListener();

            // Enable my location.
            ((GoogleMtripMap) fragment.map).setEnableMyLocation(true);
        } else if(fragment.map == null) {
            fragment.onNoMapAvailable();
        }
    }

    @Override
    public final Object compute() throws Exception {
        return BoundingBox.getDefaultBox(SuggestionDao.getInstance(fragment.getContext()));
    }

    @Override
    public final void onPrepare() {
    }
}
