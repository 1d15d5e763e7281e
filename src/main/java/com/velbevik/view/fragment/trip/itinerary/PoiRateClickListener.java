package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

/**
 * Passes the bound poiId to rateVisit; the button shows only for reviewable rows.
 */
final class PoiRateClickListener implements View.OnClickListener {
    private final AccommodationFooterViewHolder holder;
    private final MapCallbacks tripListener;

    public PoiRateClickListener(AccommodationFooterViewHolder holder, MapCallbacks tripListener) {
        this.holder = holder;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        tripListener.rateVisit(holder.poiId);
    }
}
