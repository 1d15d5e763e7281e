package com.velbevik.view.fragment.poi2;

import android.view.View;

/**
 * Sends any tap on the view to PoiFragment.openBookingOffers for the held fragment, whichever view was
 * tapped.
 */
final class TapListener implements View.OnClickListener {

    private final PoiFragment fragment;

    public TapListener(final PoiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        PoiFragment.openBookingOffers(fragment);
    }
}
