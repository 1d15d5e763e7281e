/*
 * On a share click, hands the guide sync dialog to ActivityUtils.updateGuideIfConnected, which
 * does the work; nothing else happens here.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.velbevik.helpers.ActivityUtils;

final class GuideSyncShareListener implements View.OnClickListener {

    private final GuideUpdateSyncDialog dialog;

    public GuideSyncShareListener(GuideUpdateSyncDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ActivityUtils.updateGuideIfConnected(dialog);
    }
}
