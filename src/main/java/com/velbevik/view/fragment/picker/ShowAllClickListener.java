/*
 * Handles the Display All button of the tag filter dialog. It calls TourQueries.updateTagSelection
 * with the fragment's subject, pass-tour flag and POI, then restarts the fragment's tag loader
 * with id 0 so the list reloads, then asks the callbacks to refresh.
 */
package com.velbevik.view.fragment.picker;

import android.view.View;

import com.velbevik.poi.TourQueries;
import com.velbevik.dao.SuggestionDao;

/**
 * On Click Listener for Display All button
 */
final class ShowAllClickListener implements View.OnClickListener {

    private final TagFilterFragment fragment;

    public ShowAllClickListener(TagFilterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        final TagListFragment.TagListCallbacks callbacks = fragment.getCallbacks();
        // With no callbacks attached, the click does nothing at all, including the database
        // update.
        if (callbacks == null) {
            return;
        }
        TourQueries.updateTagSelection(fragment.subjectId, fragment.isPassTour, fragment.poiForSkipTheLine, SuggestionDao.getInstance(fragment.getContext()), null);
        fragment.getLoaderManager().restartLoader(0, null, fragment);
        callbacks.refresh();
    }
}
