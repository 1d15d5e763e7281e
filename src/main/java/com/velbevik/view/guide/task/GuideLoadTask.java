/*
 * Prepares category selection for a subject in the background, then chooses how to open it.
 * loadData runs on the worker thread. It reads the category cursor, marks every category of the
 * subject selected or unselected, and packs three values into an array. onPostExecute runs on the
 * main thread and opens the coupons directly when both flags hold, otherwise it shows a dialog in
 * the fragment's child manager. Both steps are skipped when the fragment is collected or its
 * activity is gone.
 */
package com.velbevik.view.guide.task;

import android.database.Cursor;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class GuideLoadTask extends AsyncTask<Void, Void, Object[]> {
    private final int subjectId;
    private final int selectedId;
    /**
     * Holding the fragment weakly lets the fragment be collected while the task is still running.
     */
    private final WeakReference<GuideActivityFragment> fragmentRef;
    @Override
    protected final Object[] doInBackground(Void... params) {
        return loadData();
    }

    @Override
    protected final void onPostExecute(Object[] result) {
        Object[] result2 = result;
        super.onPostExecute(result2);
        if ((this.fragmentRef != null) && (result2 != null) && (result2.length == 3)) {
            GuideActivityFragment fragment = this.fragmentRef.get();
            if ((fragment != null) && (!fragment.isActivityGone())) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    List<Integer> pickedIds = (List<Integer>) result2[1];
                    // Both flags are parsed back from text. With selectedId 0 and a three-row
                    // cursor both are true, so the coupons open directly. With a one-row cursor
                    // the dialog is shown.
                    boolean single = Boolean.valueOf(result2[0].toString()) && Boolean.valueOf(result2[2].toString());
                    if (single) {
                        ActivityNavigator.saveCategoryAndOpenCoupons(this.subjectId, pickedIds, activity);
                    } else {
                        ActivityNavigator.showDialogFragment(this.subjectId, fragment.getChildFragmentManager());
                    }
                }
            }
        }
    }

    public GuideLoadTask(GuideActivityFragment fragment, int selectedCategoryId, int subjectId) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.selectedId = selectedCategoryId;
        this.subjectId = subjectId;
    }

    /**
     * Returns null when the fragment is unavailable or any query throws. The cursor is closed in
     * every case by the finally block.
     */
    private Object[] loadData() {
        Object[] result = null;
        Cursor cursor = null;
        try {
            GuideActivityFragment fragment = this.fragmentRef.get();
            if ((fragment != null) && (!fragment.isActivityGone())) {
                SuggestionDao dao = SuggestionDao.getInstance(fragment.getContext());
                cursor = CategoryQueries.getShowCatPoiCursor(this.subjectId, dao);
                // A positive id clears every category of the subject and then marks only that one
                // as selected. Otherwise all of them are marked with value 1.
                if (this.selectedId > 0) {
                    CategoryQueries.markAllCategoriesForSelectedSubjectAsSelectedOrUnselected(this.subjectId, 0, dao);
                    CategoryQueries.changeSelectedStatusForCategory(true, this.selectedId, dao);
                } else {
                    CategoryQueries.markAllCategoriesForSelectedSubjectAsSelectedOrUnselected(this.subjectId, 1, dao);
                }
                // Layout: [0] whether the cursor has more than one row, [1] a one-element list
                // with the selected id, [2] the second flag.
                result = new Object[3];
                result[0] = (cursor.getCount() > 1);
                result[1] = Arrays.asList(this.selectedId);
                // Short-circuiting means the category POI count is queried only when a positive id
                // was given.
                result[2] = (this.selectedId <= 0) || CategoryQueries.hasMultiplePoisInCategory(this.subjectId, this.selectedId, dao);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return result;
    }
}
