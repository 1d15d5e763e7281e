/*
 * Runnable holding a GuideAdsActivity that, each time it runs, calls that activity's
 * navigateToGuide.
 */
package com.velbevik.view;

final class AdsStarterRunnable implements Runnable {
    private final GuideAdsActivity activity;

    public AdsStarterRunnable(GuideAdsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.navigateToGuide();
    }
}
