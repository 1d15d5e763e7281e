/*
 * Keeps the LocatePictureDialog it was built with and dismisses that dialog on any click of its
 * view.
 */
package com.velbevik.view.fragment.map;

import android.view.View;

/**
 * The back button closes the dialog.
 */
final class PictureBackListener implements View.OnClickListener {

    private final LocatePictureDialog dialog;

    public PictureBackListener(LocatePictureDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
