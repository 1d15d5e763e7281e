/*
 * Opens a confirmation dialog in the waiting dialog's child fragment manager, asking whether to
 * abort the download. It is tagged with code 560, the same code SyncProgressDialog.logError acts
 * on.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.tahiti.R;

final class CancelClickListener implements View.OnClickListener {

    private final BaseWaitingTaskDialog dialog;

    public CancelClickListener(BaseWaitingTaskDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ActivityNavigator.showLoadingDialog(560, dialog.getString(R.string.Cancel), dialog.getString(R.string.OK),
                dialog.getString(
                        R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__), null, dialog.getChildFragmentManager());
    }
}
