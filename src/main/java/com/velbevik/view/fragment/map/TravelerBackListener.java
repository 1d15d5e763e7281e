/*
 * Dismisses the locate dialog from its back button, which also runs the dialog's onDismiss
 * notification.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

final class TravelerBackListener implements View.OnClickListener {

    private final LocateTravelerDialog dialog;

    public TravelerBackListener(LocateTravelerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
