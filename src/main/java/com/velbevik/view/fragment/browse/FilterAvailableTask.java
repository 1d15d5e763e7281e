/*
 * Asks the fragment whether filtering is available, using the SuggestionDao, and recolours its
 * buttons with that Boolean answer. The recolouring is skipped once the fragment's activity is
 * gone.
 */
package com.velbevik.view.fragment.browse;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;

final class FilterAvailableTask extends BackgroundTask {

    final GuideBrowserFragment fragment;

    FilterAvailableTask(GuideBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object compute() throws Exception {
        return this.fragment.isFilterAvailable(SuggestionDao.getInstance(this.fragment.getContext()));
    }

    @Override
    public final void onResult(Object aResult) {
        super.onResult(aResult);
        if (this.fragment != null && !this.fragment.isActivityGone()) {
            this.fragment.updateButtonColors(((Boolean) aResult));
        }
    }

}
