/*
 * Click listener bound to one BaseGuideBrowserMapActivity; each click on the attached view calls
 * openGuideBrowser on that activity.
 */
package com.velbevik.view.map;

import android.view.View;

final class GuideBrowserClickListener implements View.OnClickListener {

    private final BaseGuideBrowserMapActivity activity;

    public GuideBrowserClickListener(BaseGuideBrowserMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.openGuideBrowser();
    }
}
