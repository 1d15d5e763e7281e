package com.velbevik.view.fragment.map;

import android.view.View;

final class DismissClickListener2 implements View.OnClickListener {

    private final LocateTravelerDialog dialog;

    /**
     * Closes the dialog from the back button, which also triggers its onDismiss callback.
     */
    public DismissClickListener2(LocateTravelerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
