package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.TripRowCallbacks;

/**
 * Sends the row's identifiers to tripListener, reading them at click time so they match the last
 * bind.
 */
final class PoiItemClickListener implements View.OnClickListener {
    private final AccommodationFooterViewHolder holder;
    private final TripRowCallbacks tripListener;

    public PoiItemClickListener(AccommodationFooterViewHolder holder, TripRowCallbacks tripListener) {
        this.holder = holder;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        tripListener.openMoreInfo(holder.poiId, holder.dayPeriod, holder.dayNumber, holder.subjectId, holder.visitPosition);
    }
}
