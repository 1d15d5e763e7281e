/*
 * Near-accommodation browse list; when the fragment does not consume back, exitFlow opens the trip
 * or map screen. Analytics uses the base name, since getBrowseName is not overridden.
 */
package com.velbevik.view.browse;


import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.fragment.browse.NearAccomodationListFragment;

public class GuideBrowserNearAccomodationListActivity extends BaseGuideBrowserListActivity {




    @Override
    public final void exitFlow() {
        if ((browserListener != null) && browserListener.handleBackPressed()) {
            return;
        }
        ActivityNavigator.openTripOrMap(true, this);
    }

    @Override
    protected final Fragment createFragment() {
        return new NearAccomodationListFragment();
    }
}
