/*
 * Shows the help list screen by inflating its layout during initGeneratedState, after the base
 * class state is set up, and on exitFlow returns to MorePanelListActivity through
 * ActivityNavigator.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public class HelpListActivity extends BaseMtripActivity {
    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        setContentView(R.layout.more_panel_help_list_activity);
    }

    @Override
    public final void exitFlow() {
        ActivityNavigator.startActivityClass(MorePanelListActivity.class, true, this);
    }
}
