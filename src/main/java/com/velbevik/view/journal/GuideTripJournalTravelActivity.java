/*
 * Travel variant of the journal screen that replaces the exit path. It clears the same two UI keys
 * right away rather than after a background step. It then checks in the background whether a main
 * voyage exists, and opens the voyage screen once that check returns.
 */
package com.velbevik.view.journal;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;

public class GuideTripJournalTravelActivity extends GuideTripJournalActivity {

    @Override
    public final void exitFlow() {
        AppSettings.getInstance(getApplicationContext()).removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(),
                "IS_MAP_MODE" + GuideTripJournalActivity.class.getName()});
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return loadHasBooking();
            }

            @Override
            public final void onResult(Object hasBooking) {
                // The result is cast to Boolean for the base callback. The voyage screen opens
                // whatever the value is.
                super.onResult((Boolean) hasBooking);
                ActivityNavigator.openVoyage(true, false, GuideTripJournalTravelActivity.this);
            }

            // Any query exception is reported as non-fatal and counted as false, so onResult
            // always receives a Boolean and never null.
            private Boolean loadHasBooking() {
                try {
                    return VoyageQueries.hasMainVoyage(SuggestionDao.getInstance(GuideTripJournalTravelActivity.this.getApplicationContext()));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return Boolean.FALSE;
                }
            }
        });
    }
}
