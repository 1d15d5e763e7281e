/*
 * Stores the chosen score filter index in the background, then asks the fragment to reload markers
 * for the current map region.
 */
package com.velbevik.view.fragment.map.advice;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.ScoreFilters;

final class SelectScoreFilterTask extends BackgroundTask {
    final SafetyMapFragment fragment;
    final int index;

    SelectScoreFilterTask(SafetyMapFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public Object compute() throws Exception {
        return selectFilter();
    }

    private Void selectFilter() {
        ScoreFilters.selectScoreFilter(index, SuggestionDao.getInstance(fragment.getContext()));
        return null;
    }

    @Override
    public void onResult(Object result) {
        super.onResult((Void) result);
        // All flags are false, so nothing is removed first and the load runs over the visible
        // region; the redraw task itself still clears and refills the markers.
        fragment.onMapStateChanged(false, false, false, false);
    }
}
