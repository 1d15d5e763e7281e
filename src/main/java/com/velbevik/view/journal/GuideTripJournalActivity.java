/*
 * Hosts the trip journal screen by placing one JournalHostFragment into the journal layout's
 * container. On recreation it reuses the fragment the manager already holds under the class-string
 * tag. Leaving the flow queues a background task that computes nothing. Its result callback then
 * clears two stored UI keys and opens GuideTripJournalMainActivity, but only while this activity
 * is not finishing.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.MapManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.JournalHostFragment;
import com.tahiti.R;

public class GuideTripJournalActivity extends BaseMtripActivity {

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        setContentView(R.layout.journal_activity);
        // The tag is the class's toString(), so the lookup finds a fragment the manager restored
        // after recreation and reuses it instead of stacking a second instance.
        JournalHostFragment targetFragment = (JournalHostFragment)
                getSupportFragmentManager().findFragmentByTag(JournalHostFragment.class.toString());
        if (targetFragment == null) {
            targetFragment = new JournalHostFragment();
        }
        // replace() swaps out whatever already sits in the container, so the container ends up
        // holding exactly this fragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_journal_container, targetFragment,
                JournalHostFragment.class.toString());
        ft.commit();
    }

    @Override
    public final void openDownloadScreen() {
    }

    @Override
    public void exitFlow() {
        getApplicationContext();
        MapManager.isOffline();
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                // The journal stays the main one, which the journals list shares.
                return null;
            }

            @Override
            public final void onResult(Object result) {
                // Skips the cleanup and navigation once the activity is finishing, since the
                // callback can arrive after the user has already left.
                if (!GuideTripJournalActivity.this.isFinishing()) {
                    // The tab key uses the runtime class name, so a subclass such as the travel
                    // variant clears its own tab key. The map-mode key always uses
                    // GuideTripJournalActivity's name.
                    AppSettings.getInstance(GuideTripJournalActivity.this.getApplicationContext()).removeKeys(
                            new String[]{"SELECTED_TAB_INDEX" + GuideTripJournalActivity.this.getClass().getName(),
                                    "IS_MAP_MODE" +
                                            GuideTripJournalActivity.class
                                                    .getName()});
                    ActivityNavigator.startActivityClass(GuideTripJournalMainActivity.class, true,
                            (Activity) GuideTripJournalActivity.this);
                }
            }
        });
    }
}
