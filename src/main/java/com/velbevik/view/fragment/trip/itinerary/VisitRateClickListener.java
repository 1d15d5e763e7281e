package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

/**
 * Passes the bound poiId to rateVisit; the button shows only for reviewable rows while
 * isEditMode is false.
 */
final class VisitRateClickListener implements View.OnClickListener {
    private final VisitDetailViewHolder holder;
    private final MapCallbacks tripListener;

    public VisitRateClickListener(VisitDetailViewHolder holder, MapCallbacks tripListener) {
        this.holder = holder;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        tripListener.rateVisit(holder.poiId);
    }
}
