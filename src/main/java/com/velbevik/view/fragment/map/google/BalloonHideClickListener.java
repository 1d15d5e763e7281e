/*
 * Forwards every click on the view it is attached to to hideBalloon on the DialogHelper given at
 * construction.
 */
package com.velbevik.view.fragment.map.google;

import android.view.View;

/**
 * Tapping the balloon itself closes it.
 */
final class BalloonHideClickListener implements View.OnClickListener {
    private final DialogHelper fragment;

    public BalloonHideClickListener(DialogHelper fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.hideBalloon();
    }
}
