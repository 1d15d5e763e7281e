/*
 * Forwards a tap on an accommodation row to MapCallbacks.openMoreInfo with the holder's bound
 * poiId, dayPeriod, dayNumber, subjectId and visitPosition, all read at tap time after bind has
 * set them.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

final class PoiItemClickListener implements View.OnClickListener {
    private final AccommodationFooterViewHolder holder;
    private final MapCallbacks tripListener;

    public PoiItemClickListener(AccommodationFooterViewHolder holder, MapCallbacks tripListener) {
        this.holder = holder;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        tripListener.openMoreInfo(holder.poiId, holder.dayPeriod, holder.dayNumber, holder.subjectId, holder.visitPosition);
    }
}
