/*
 * Bridge for the SKMaps initialization callback: it stores the splash activity when built and
 * hands back the boolean result unchanged, leaving all handling of success and failure to the
 * activity.
 */
package com.velbevik.view;

import com.skobbler.ngx.SKMapsInitializationListener;

/**
 * Passes the map library's init result, success or failure, to
 * GuideContainerSplashScreenActivity.onMapsInitialized.
 */
final class SplashInitListener implements SKMapsInitializationListener {
    private final GuideContainerSplashScreenActivity activity;

    public SplashInitListener(GuideContainerSplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLibraryInitialized(boolean success) {
        GuideContainerSplashScreenActivity.onMapsInitialized(this.activity, success);
    }
}
