/*
 * Loads the score filter list in the background through SuggestionDao. On the result, it builds
 * the filter views inside the given group and wires each one to the listener.
 */
package com.velbevik.view.fragment.map.advice;

import android.view.ViewGroup;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.view.fragment.map.MapEventListener;
import com.velbevik.view.fragment.map.TravelSafetyFilterViews;

import java.util.ArrayList;

final class ScoreFiltersTask extends BackgroundTask {
    final SafetyMapFragment fragment;
    final ViewGroup group;
    final MapEventListener listener;

    ScoreFiltersTask(SafetyMapFragment fragment, ViewGroup group, MapEventListener listener) {
        this.fragment = fragment;
        this.group = group;
        this.listener = listener;
    }

    @Override
    public void onResult(Object result) {
        ArrayList filters = (ArrayList) result;
        super.onResult(filters);
        // No views are built when the activity has gone or the list is empty, so the group keeps
        // its current contents.
        if (!fragment.isActivityGone() && !filters.isEmpty()) {
            TravelSafetyFilterViews.populateSafetyFilters(filters, group, listener);
        }
    }

    @Override
    public Object compute() throws Exception {
        return ScoreFilters.loadScoreFilters(SuggestionDao.getInstance(group.getContext()));
    }
}
