/*
 * Closes the pending shared items list dialog when its back button is clicked, nothing more.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

final class ShareDetailBackListener implements View.OnClickListener {

    private final ShareItemsDetailDialog dialog;

    public ShareDetailBackListener(ShareItemsDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
