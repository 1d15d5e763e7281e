/*
 * Closes the guide update and sync dialog when its back button is clicked, with no other work.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

final class GuideSyncBackListener implements View.OnClickListener {

    private final GuideUpdateSyncDialog dialog;

    public GuideSyncBackListener(GuideUpdateSyncDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
