/*
 * Runs the first step of a two-task chain for a subject id. compute marks all categories of the
 * subject as selected or unselected, then reports whether the subject has multiple POIs. onResult
 * shows the category picker when that is true, and otherwise starts CountsTask, which finishes the
 * routing.
 */
package com.velbevik.view.guide;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.CategoryPickerDialog;

final class FlagTask extends BackgroundTask<Boolean> {
    final MtripBaseFragment fragment;
    final int id;

    FlagTask(MtripBaseFragment fragment, int id) {
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
        activity.postEmptyMessage(145);
    }

    @Override
    public Boolean compute() {
        return fetchFlag();
    }

    @Override
    public void onResult(Boolean hasMultipleCategories) {
        super.onResult(hasMultipleCategories);

        if (!fragment.isActivityGone()) {
            fragment.showDefaultError();
            // A failed compute returns false, so errors fall through to CountsTask rather than to
            // the picker.
            if (hasMultipleCategories) {
                CategoryPickerDialog.showPicker(fragment.getChildFragmentManager(), id);
            } else AsyncRunner.runInBackground(new CountsTask(fragment, id));
        }
    }

    private Boolean fetchFlag() {
        try {
            int startFragmentId = 1;
            // The categories are marked before the POI check reads the subject, both in the same
            // compute call; 1 is passed as the start fragment id.
            CategoryQueries.markAllCategoriesForSelectedSubjectAsSelectedOrUnselected(id, startFragmentId, SuggestionDao.getInstance(fragment.getContext()));
            return CategoryQueries.hasMultiplePoisInSubject(id, SuggestionDao.getInstance(fragment.getContext()));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }
}
