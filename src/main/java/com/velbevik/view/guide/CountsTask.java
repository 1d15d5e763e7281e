/*
 * Checks whether the subject id has a single POI in the selected guide, then opens either a dialog
 * or the coupons screen. FlagTask starts it when its own query returns false. onPrepare posts
 * message 145 to the fragment's activity, compute runs fetchCounts, and onResult acts only while
 * the fragment's activity still exists.
 */
package com.velbevik.view.guide;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;

import java.util.Arrays;

final class CountsTask extends BackgroundTask<Object[]> {
    final MtripBaseFragment fragment;
    final int id;

    CountsTask(MtripBaseFragment fragment, int id) {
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
    public Object[] compute() {
        return fetchCounts();
    }

    @Override
    public void onResult(Object[] values) {
        super.onResult(values);

        // Hides the waiting dialog of onPrepare, also when the query failed.
        if (!(fragment.isActivityGone())) {
            fragment.showDefaultError();
        }
        if (!(fragment.isActivityGone()) && values != null) {
            // values[0] is read as a count and values[2] as a category id. A count of 1 or less
            // shows the dialog for id, while {"3", x, "12"} saves id and opens coupons for
            // category 12 alone.
            if (Integer.valueOf(values[0].toString()) <= 1) {
                ActivityNavigator.showDialogFragment(id, fragment.getChildFragmentManager());
            } else {
                ActivityNavigator.saveCategoryAndOpenCoupons(id, Arrays.asList(Integer.valueOf(values[2].toString())), fragment.getActivity());
            }
        }
    }


    private Object[] fetchCounts() {
        try {
            return CategoryQueries.hasSinglePoiInSelectedGuideWithMultiplePoisInOtherSubjects(id, SuggestionDao.getInstance(fragment.getContext()));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        // A null result skips the routing branch in onResult and leaves only the showDefaultError
        // call.
        return null;
    }
}
