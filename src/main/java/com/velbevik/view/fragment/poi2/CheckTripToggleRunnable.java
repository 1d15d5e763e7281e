package com.velbevik.view.fragment.poi2;

/**
 * Calls PoiFragment.checkTripToggle with the held fragment, which stays referenced until this
 * runs.
 */
final class CheckTripToggleRunnable implements Runnable {

    private final PoiFragment fragment;

    public CheckTripToggleRunnable(final PoiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        PoiFragment.checkTripToggle(this.fragment);
    }
}
