/*
 * Opens the full-screen list of pending shared items on top of the guide sync dialog, inside that
 * dialog's child fragment manager.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

final class GuideSyncDetailListener implements View.OnClickListener {

    private final GuideUpdateSyncDialog dialog;

    public GuideSyncDetailListener(GuideUpdateSyncDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ShareItemsDetailDialog.showDialog(dialog.getChildFragmentManager());
    }
}
