/*
 * Pass-tour browse list. Unless the fragment consumes back, exitFlow reads the subject stored for
 * the guide's general browse list and reopens that list with it under the GUIDE origin.
 */
package com.velbevik.view.browse;

import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.view.fragment.browse.PassTourListFragment;

public class GuideBrowserListPassTourActivity extends BaseGuideBrowserListActivity {


    @Override
    public final void exitFlow() {
        if ((browserListener != null) && browserListener.handleBackPressed()) {
            return;
        }
        AppSettings s = AppSettings.getInstance(getApplicationContext());
        AppSettings2.getInstance(getApplicationContext());
        // The key joins KY_CURRENT_SUBJECT, the GUIDE origin, the GuideBrowserListActivity class
        // name and AppSettings2.appName with underscores; 0 is returned when nothing is stored
        // under it.
        int currentSubject = s.getInt(
                "KY_CURRENT_SUBJECT"
                        + '_'
                        + ScreenOrigin.GUIDE.toString()
                        + '_'
                        + GuideBrowserListActivity.class.getName()
                        + '_'
                        + AppSettings2.appName,
                0);
        ActivityNavigator
                .openBrowserList(currentSubject, -1, ScreenOrigin.GUIDE, true, this);
    }

    @Override
    protected final Fragment createFragment() {
        return new PassTourListFragment();
    }

    @Override
    protected final String getBrowseName() {
        return "Browse-pass-tour";
    }
}
