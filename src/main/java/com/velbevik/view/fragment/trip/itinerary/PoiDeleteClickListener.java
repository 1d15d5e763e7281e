/*
 * Forwards a delete tap to MapCallbacks.removeVisit with the poiId and dayPeriod that the holder's
 * most recent bind stored, read at tap time so they match the row currently on screen.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

final class PoiDeleteClickListener implements View.OnClickListener {
    private final AccommodationFooterViewHolder holder;
    private final MapCallbacks tripListener;

    public PoiDeleteClickListener(AccommodationFooterViewHolder holder, MapCallbacks tripListener) {
        this.holder = holder;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        tripListener.removeVisit(holder.poiId, holder.dayPeriod);
    }
}
