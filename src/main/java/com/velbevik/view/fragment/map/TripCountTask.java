package com.velbevik.view.fragment.map;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;

/**
 * Counts trip POIs in the background and passes a positive count to the fragment's
 * shouldInterceptTouch.
 */
final class TripCountTask extends BackgroundTask {

    final MapFragment2 fragment;

    TripCountTask(MapFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object result) {
        super.onResult(result);
        final Integer numPois = (Integer) result;
        if (!fragment.isActivityGone()) {
            // Null or zero counts are ignored, and the return value of shouldInterceptTouch is
            // discarded.
            if (numPois != null && numPois.intValue() > 0) {
                fragment.shouldInterceptTouch(numPois.intValue());
            }
        }
    }

    @Override
    public Object compute() throws Exception {
        return Trip.countPois(SuggestionDao.getInstance(fragment.getContext()));
    }
    
}
