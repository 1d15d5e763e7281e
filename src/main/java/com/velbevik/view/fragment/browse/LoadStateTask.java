/*
 * Computes which browse buttons to show. It first marks every category of the fragment subject's
 * kind as selected (kind -1 when there is no subject), then asks the fragment about filters and
 * categories. It returns a four-slot array in this order: trip selector value, map button, tours,
 * filter. updateButtonsVisibility receives the array in that order. On any exception it returns
 * null and the buttons are left untouched.
 */
package com.velbevik.view.fragment.browse;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.ExceptionReporter;

final class LoadStateTask extends BackgroundTask {

    final GuideBrowserFragment fragment;
    final String tag;

    LoadStateTask(GuideBrowserFragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    @Override
    public final Object compute() throws Exception {
        return loadState();
    }

    @Override
    public final void onResult(Object result) {
        final Object[] stateToProcess = (Object[]) result;
        super.onResult((Object) stateToProcess);
        if (this.fragment != null && !this.fragment.isActivityGone() && stateToProcess != null) {
            this.fragment.updateButtonsVisibility(stateToProcess);
        }
    }

    private Object[] loadState() {
        try {
            SuggestionDao dao = SuggestionDao.getInstance(this.fragment.getContext());
            int catId = this.fragment.subject != null ? this.fragment.subject.kind : -1;
            // This runs before isFilterAvailable, so the filter check runs against categories
            // already marked.
            CategoryQueries.markAllCategoriesForSelectedSubjectAsSelectedOrUnselected(catId, 1, dao);

            boolean showFilter = this.fragment.isFilterAvailable(dao);
            // Fixed value placed in the first slot whatever the subject is.
            int showTripSelector = 6;
            // Only featured subjects get the map button; no subject means false.
            boolean showMapButton = this.fragment.subject != null && this.fragment.subject.isFeatured;
            boolean hasTours = this.fragment.hasCategories();
            return new Object[]{showTripSelector, showMapButton, hasTours, showFilter};
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            // A null result makes onResult skip the button update.
            return null;
        }
    }

}
