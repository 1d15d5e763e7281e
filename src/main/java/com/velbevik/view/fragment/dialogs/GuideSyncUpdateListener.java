/*
 * Handles the update button of the guide sync dialog; nothing happens unless the activity's
 * internet check passes.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

final class GuideSyncUpdateListener implements View.OnClickListener {

    private final GuideUpdateSyncDialog dialog;

    public GuideSyncUpdateListener(GuideUpdateSyncDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The host activity must be a BaseMtripActivity for this cast to succeed.
        BaseMtripActivity activity = (BaseMtripActivity) dialog.getActivity();
        if (activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            activity.getApplicationContext();
            // When DownloadIntentService reports a download running,
            // DownloadLauncher.startDownload is called with true before the guide update is
            // requested.
            if (DownloadIntentService.isDownloading(activity.getApplicationContext())) {
                DownloadLauncher.startDownload(dialog.getContext(), true);
            }
            ActivityUtils.updateGuideIfConnected(dialog);
        }
    }
}
