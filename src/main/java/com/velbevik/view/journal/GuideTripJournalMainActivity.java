/*
 * Shows the journal main layout, which brings its own content, and acts as JournalMainFragment's
 * settings listener. It ignores the start of sharing. Leaving the flow opens the exploration map.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.JournalMainFragment;
import com.tahiti.R;

public class GuideTripJournalMainActivity extends BaseMtripActivity
        implements JournalMainFragment.JournalSettingsListener {

    /**
     * Nothing needs updating when sharing starts.
     */
    @Override
    public final void onSharingStarted() {
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        // No fragment transaction is made here; the alternative layout supplies the journal
        // content.
        setContentView(R.layout.journal_main_activity_alternative);
    }

    @Override
    public final void exitFlow() {
        ActivityNavigator.openExplorationMap((Activity) this);
    }

}
