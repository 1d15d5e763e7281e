/*
 * Cancelling the dialog, for example with back or an outside touch, leads straight into the held
 * splash activity's provider install step, through a static helper rather than an instance call.
 */
package com.velbevik.view;

import android.content.DialogInterface;

/**
 * Passes a dialog cancel to GuideContainerSplashScreenActivity.installProvider for the held
 * activity.
 */
final class SplashCancelListener implements DialogInterface.OnCancelListener {
    private final GuideContainerSplashScreenActivity activity;

    public SplashCancelListener(GuideContainerSplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        GuideContainerSplashScreenActivity.installProvider(this.activity);
    }
}
