/*
 * Dismisses the AddItemDialog it was built with when the clicked view is tapped; AddItemDialog
 * attaches it to its back button.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    private final AddItemDialog dialog;

    public CloseClickListener(final AddItemDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        dialog.dismiss();
    }
}
