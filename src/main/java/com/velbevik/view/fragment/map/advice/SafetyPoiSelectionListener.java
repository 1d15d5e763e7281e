/*
 * Handles a chosen safety-score filter: the choice is stored through ScoreFilters on a background
 * thread, and once that finishes the fragment reloads its markers.
 */
package com.velbevik.view.fragment.map.advice;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.view.fragment.map.MapEventListener;

final class SafetyPoiSelectionListener implements MapEventListener {

    private final SafetyPoiMapFragment poiFragment;

    public SafetyPoiSelectionListener(SafetyPoiMapFragment poiFragment) {
        this.poiFragment = poiFragment;
    }

    @Override
    public final void onIndexChanged(final int index) {
        final SafetyPoiMapFragment fragment = poiFragment;
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                ScoreFilters.selectScoreFilter(index, SuggestionDao.getInstance(fragment.getContext()));
                return null;
            }

            @Override
            public final void onResult(Object result) {
                super.onResult((Void) result);
                // With all flags false, existing annotations are kept and the visible region is
                // loaded again under the new filter.
                fragment.onMapStateChanged(false, false, false, false);
            }
        });
    }
}
