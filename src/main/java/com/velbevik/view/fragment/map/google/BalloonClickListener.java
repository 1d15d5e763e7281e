/*
 * Hides the fragment's info balloon when the balloon view itself is clicked; showBalloon attaches
 * a fresh instance on each display.
 */
package com.velbevik.view.fragment.map.google;

import android.view.View;

final class BalloonClickListener implements View.OnClickListener {
    private final SafetyPoiMapFragment fragment;

    public BalloonClickListener(SafetyPoiMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.hideBalloon();
    }
}
