package com.velbevik.view.fragment.poi2;

/**
 * Calls PoiFragment.uncheckTripToggle with the held fragment, which stays referenced until this
 * runs.
 */
final class UncheckTripToggleRunnable implements Runnable {

    private final PoiFragment fragment;

    public UncheckTripToggleRunnable(final PoiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        PoiFragment.uncheckTripToggle(this.fragment);
    }
}
