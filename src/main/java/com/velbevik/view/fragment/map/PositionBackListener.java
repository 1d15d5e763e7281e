/*
 * Keeps the PositionFromMapDialog it was built with and dismisses that dialog on any click of its
 * view.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * The back button closes the dialog.
 */
final class PositionBackListener implements View.OnClickListener {

    private final PositionFromMapDialog dialog;

    public PositionBackListener(PositionFromMapDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
