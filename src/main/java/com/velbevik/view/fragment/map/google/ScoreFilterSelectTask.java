/*
 * Stores the chosen score filter index through the suggestion database off the main thread, then
 * has the fragment reload its markers so the map matches the new filter.
 */
package com.velbevik.view.fragment.map.google;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.ScoreFilters;

final class ScoreFilterSelectTask extends BackgroundTask {
    final DialogHelper fragment;
    final int index;

    ScoreFilterSelectTask(DialogHelper fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public Object compute() throws Exception {
        return selectFilter();
    }

    @Override
    public void onResult(final Object map) {
        // compute always yields null, so this cast to Void cannot fail.
        super.onResult((Void)map);
        fragment.loadDataAsync();
    }

    private Void selectFilter() {
        ScoreFilters.selectScoreFilter(index, SuggestionDao.getInstance(fragment.getContext()));
        return null;
    }
}
