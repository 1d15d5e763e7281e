package com.velbevik.view.fragment.poi2;

/**
 * Calls PoiFragment.checkTripToggle with the held fragment, which stays referenced until this
 * runs.
 */
final class DeferredRunnable implements Runnable {

    private final PoiFragment fragment;

    public DeferredRunnable(final PoiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        PoiFragment.checkTripToggle(this.fragment);
    }
}
