package com.velbevik.view.fragment.map;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;

/**
 * Looks up the current accommodation POI (with a location) in the background and passes a
 * positive id to the fragment's shouldInterceptTouch.
 */
final class TripCountTask extends BackgroundTask {

    final AbstractMapFragment fragment;

    TripCountTask(AbstractMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object result) {
        super.onResult(result);
        final Integer poiId = (Integer) result;
        if (!fragment.isActivityGone()) {
            // Null or non-positive ids are ignored, and the return value of shouldInterceptTouch is
            // discarded.
            if (poiId != null && poiId.intValue() > 0) {
                fragment.shouldInterceptTouch(poiId.intValue());
            }
        }
    }

    @Override
    public Object compute() throws Exception {
        return Trip.getCurrentAccommodationPoiIdWithLocation(SuggestionDao.getInstance(fragment.getContext()));
    }
    
}
