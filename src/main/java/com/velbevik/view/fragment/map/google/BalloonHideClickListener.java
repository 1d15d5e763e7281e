package com.velbevik.view.fragment.map.google;

import android.view.View;

/**
 * Tapping the balloon itself closes it.
 */
final class BalloonHideClickListener implements View.OnClickListener {
    private final DialogHelper dialog;

    public BalloonHideClickListener(DialogHelper dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.hideBalloon();
    }
}
