/*
 * Shows the More panel: setup logs a "More" view with AnalyticsReporter and inflates its layout,
 * exiting opens general info through ActivityNavigator, and a selection from dialog 54 restarts
 * the activity.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.tahiti.R;

public class MorePanelListActivity extends BaseMtripActivity implements LoginSelectionFragment.SelectionListener {
    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        getApplicationContext();
        AnalyticsReporter.logActivityView("More");
        setContentView(R.layout.more_panel_list_activity);
    }

    @Override
    public final void exitFlow() {
        ActivityNavigator.openGeneralInfo("", "1", this);
    }

    @Override
    public final void onSelection(int selectedOption, int dialogId) {
        // Selections reported for any other dialog id are ignored.
        if (dialogId == 54) {
            restart();
        }
    }
}
