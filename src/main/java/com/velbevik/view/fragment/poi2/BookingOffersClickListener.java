package com.velbevik.view.fragment.poi2;

import android.view.View;

/**
 * Sends any tap on the view to PoiFragment.openBookingOffers for the held fragment, whichever view was
 * tapped.
 */
final class BookingOffersClickListener implements View.OnClickListener {

    private final PoiFragment fragment;

    public BookingOffersClickListener(final PoiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        PoiFragment.openBookingOffers(fragment);
    }
}
