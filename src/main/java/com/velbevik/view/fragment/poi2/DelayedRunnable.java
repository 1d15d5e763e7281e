package com.velbevik.view.fragment.poi2;

/**
 * Calls PoiFragment.uncheckTripToggle with the held fragment, which stays referenced until this
 * runs.
 */
final class DelayedRunnable implements Runnable {

    private final PoiFragment fragment;

    public DelayedRunnable(final PoiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        PoiFragment.uncheckTripToggle(this.fragment);
    }
}
