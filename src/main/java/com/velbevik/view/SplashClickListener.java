/*
 * The clicked view is ignored; the static helper receives the activity captured when the listener
 * was built, so that same screen handles every click.
 */
package com.velbevik.view;

import android.view.View;

/**
 * Passes any click to GuideContainerSplashScreenActivity.openFeedback for the held activity.
 */
final class SplashClickListener implements View.OnClickListener {
    private final GuideContainerSplashScreenActivity activity;

    public SplashClickListener(GuideContainerSplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GuideContainerSplashScreenActivity.openFeedback(this.activity);
    }
}
