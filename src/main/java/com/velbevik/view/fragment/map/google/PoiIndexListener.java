/*
 * Reacts to a new safety filter selection. It stores the chosen index through ScoreFilters on a
 * background thread, then asks the fragment to reload its markers.
 */
package com.velbevik.view.fragment.map.google;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.view.fragment.map.MapEventListener;

final class PoiIndexListener implements MapEventListener {
    private final SafetyPoiMapFragment fragment;

    public PoiIndexListener(SafetyPoiMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onIndexChanged(final int index) {
        AsyncRunner.runInBackground(new BackgroundTask<Void>() {
            @Override
            public Void compute() throws Exception {
                ScoreFilters.selectScoreFilter(index, SuggestionDao.getInstance(PoiIndexListener.this.fragment.getContext()));
                return null;
            }

            @Override
            public void onResult(Void param) {
                super.onResult(param);
                // The reload starts only after compute has returned, so it follows the stored
                // selection rather than racing it.
                PoiIndexListener.this.fragment.loadDataAsync();
            }
        });
    }
}
