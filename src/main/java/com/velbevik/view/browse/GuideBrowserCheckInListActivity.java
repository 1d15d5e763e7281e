/*
 * Check-in browse list. Its exit flow first lets the fragment consume back navigation. Otherwise
 * it checks through AsyncRunner whether the journal has entries, then opens the trip journal if
 * there are entries and the journal main screen if there are none.
 */
package com.velbevik.view.browse;


import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.view.fragment.browse.GuideCheckInListFragment;

public class GuideBrowserCheckInListActivity extends BaseGuideBrowserListActivity {




    @Override
    public final void exitFlow() {

        if ((browserListener != null) && browserListener.handleBackPressed()) {
            return;
        } else { // check for journal entries
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    return Journal.hasEntries(
                            SuggestionDao.getInstance(getApplicationContext()));
                }

                @Override
                public final void onResult(Object result) {
                    Boolean hasEntries = (Boolean) result;
                    // The null check must come before the if below, because unboxing a null
                    // Boolean throws; a finishing activity skips navigation because the task can
                    // complete after the user has left.
                    if (isFinishing() || (result == null)) {
                        return;
                    }
                    if (hasEntries) {
                        ActivityNavigator.openTripJournal(true, GuideBrowserCheckInListActivity.this);
                    } else {
                        ActivityNavigator.openJournalMain(GuideBrowserCheckInListActivity.this);
                    }
                }
            });
        }
    }

    @Override
    protected final Fragment createFragment() {
        return new GuideCheckInListFragment();
    }

    @Override
    protected final String getBrowseName() {
        // Analytics name that the base class logs when the screen starts.
        return "Browse-check-in";
    }
}
