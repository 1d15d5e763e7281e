package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.TripRowCallbacks;

/**
 * Passes the bound poiId to rateVisit; the button shows only for reviewable rows.
 */
final class PoiRateClickListener implements View.OnClickListener {
    private final AccommodationFooterViewHolder holder;
    private final TripRowCallbacks tripListener;

    public PoiRateClickListener(AccommodationFooterViewHolder holder, TripRowCallbacks tripListener) {
        this.holder = holder;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        tripListener.rateVisit(holder.poiId);
    }
}
