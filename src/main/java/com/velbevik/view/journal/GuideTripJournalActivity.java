package com.velbevik.view.journal;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.JournalHostFragment;
import com.tahiti.R;

/**
 * Journal screen that hosts a single JournalHostFragment under a tag equal to that class's
 * toString().
 */
public class GuideTripJournalActivity extends BaseMtripActivity {

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        setContentView(R.layout.journal_activity);
        // The lookup uses the same tag as the transaction below, so a recreated activity reuses
        // its fragment instead of making a second one.
        JournalHostFragment targetFragment = (JournalHostFragment)
                getSupportFragmentManager().findFragmentByTag(JournalHostFragment.class.toString());
        if (targetFragment == null) {
            targetFragment = new JournalHostFragment();
        }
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
        // The journal stays the main one, so the journals list shows it first and shares it. The
        // tab key uses the runtime class name, so each subclass clears its own entry. The
        // map-mode key always uses this class's name.
        AppSettings.getInstance(getApplicationContext()).removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(),
                "IS_MAP_MODE" + GuideTripJournalActivity.class.getName()});
        ActivityNavigator.startActivityClass(GuideTripJournalMainActivity.class, true, this);
    }
}
