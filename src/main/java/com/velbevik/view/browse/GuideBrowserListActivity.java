/*
 * General browse list whose exit destination depends on where the user came from. Once the
 * fragment declines the back press, the ScreenOrigin stored in SessionHolder picks the target. The
 * targets are the guide, trip or map, trip genius and the trip screen; the favorites list first
 * gets a selection reset and then goes to the guide. Any other origin cancels with RESULT_CANCELED
 * and finishes.
 */
package com.velbevik.view.browse;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.holder.SessionHolder;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.browse.GuideBrowserListFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.TripActivity;

public class GuideBrowserListActivity extends BaseGuideBrowserListActivity {


    @Override
    public final void exitFlow() {
        if ((browserListener != null) && browserListener.handleBackPressed()) {
            return;
        }
        ScreenOrigin callingOriginEnum = SessionHolder.getInstance().dataSource;
        // A missing origin is treated like GUIDE, so the switch never receives null and the user
        // lands on GuideActivity.
        if (callingOriginEnum == null) {
            callingOriginEnum = ScreenOrigin.GUIDE;
        }
        switch (callingOriginEnum) {
            case GUIDE:
                ActivityNavigator.startActivityClass(GuideActivity.class, true, GuideBrowserListActivity.this);
                break;
            case ADD_TO_MY_TRIP:
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                ActivityNavigator.openTripOrMap(true, GuideBrowserListActivity.this);
                break;
            case ACCOMODATION_GENIUS:
                ActivityNavigator.openTripGenius(-1, true, GuideBrowserListActivity.this);
                break;
            case FAVORITE_LIST:
                // Leaving from the favorites list turns display-all on and selects all subjects
                // before GuideActivity opens. Exceptions go to ExceptionReporter and null is
                // returned, so navigation still happens.
                AsyncRunner.runInBackground(new BackgroundTask() {
                    @Override
                    public final Object compute() throws Exception {
                        return resetSelection();
                    }

                    @Override
                    public final void onResult(Object result) {
                        super.onResult((Void) result);
                        // Skips navigation when the activity is already finishing by the time the
                        // task completes.
                        if (isFinishing()) {
                            return;
                        }
                        ActivityNavigator
                                .startActivityClass(GuideActivity.class, true, GuideBrowserListActivity.this);
                    }

                    private Void resetSelection() {
                        try {
                            AppSettings
                                    .getInstance(getApplicationContext())
                                    .putBoolean(
                                            "DISPLAY_ALL_PARAM",
                                            true);
                            Subject.selectAllSubjects(SuggestionDao.getInstance(getApplicationContext()));
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                        return null;

                    }
                });
                break;
            case ACCOMODATION:
                ActivityNavigator.startActivityClass(TripActivity.class, true, this);
                break;
            // Covers every ScreenOrigin value not listed above.
            default:
                setResult(Activity.RESULT_CANCELED);
                finish();
        }
    }

    /**
     * No getBrowseName override, so analytics logs the base name.
     */
    @Override
    protected final Fragment createFragment() {
        return new GuideBrowserListFragment();
    }
}
