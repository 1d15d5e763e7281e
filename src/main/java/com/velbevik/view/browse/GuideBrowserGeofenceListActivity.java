/*
 * Geofence browse list. When the fragment does not consume back, exitFlow runs a BackgroundTask
 * through AsyncRunner. Its compute step turns display-all on and selects all subjects, and
 * onResult then opens GuideActivity. Failures in the reset are logged and swallowed, so navigation
 * goes ahead either way.
 */
package com.velbevik.view.browse;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.browse.GeofenceListFragment;
import com.velbevik.view.guide.GuideActivity;

public class GuideBrowserGeofenceListActivity extends BaseGuideBrowserListActivity {


    @Override
    public final void exitFlow() {
        if ((browserListener != null) && browserListener.handleBackPressed()) {
            return;
        }
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return resetSelection();
            }

            @Override
            public final void onResult(Object result) {
                // compute always yields null here, so this cast cannot fail.
                super.onResult((Void) result);
                // The task may complete after the activity has started closing; in that case no
                // new screen is opened.
                if (isFinishing()) {
                    return;
                }
                ActivityNavigator
                        .startActivityClass(GuideActivity.class, true, GuideBrowserGeofenceListActivity.this);
            }

            // Turns "display all" on and clears the user's selected subjects. Any exception is
            // logged and null is returned, so navigation still happens.
            private Void resetSelection() {
                try {
                    AppSettings
                            .getInstance(getApplicationContext())
                            .putBoolean(
                                    "DISPLAY_ALL_PARAM",
                                    true);
                    Subject.selectAllSubjects(SuggestionDao.getInstance(getApplicationContext()));
                } catch (Exception e) {
                    Log.e("GuideBrowserGeofence", "Could not reset subject selection", e);
                }
                return null;
            }
        });
    }

    @Override
    protected final Fragment createFragment() {
        return new GeofenceListFragment();
    }

    @Override
    protected final String getBrowseName() {
        return "Browse-geofence";
    }
}
