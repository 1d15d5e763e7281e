/*
 * Forwards a tap on a visit row's content to MapCallbacks.openVisit with the holder's bound ids
 * and positions and false as the last argument. The position given at construction is fixed for
 * the holder, and when it equals 10 a tap does nothing.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

final class VisitItemClickListener implements View.OnClickListener {
    private final VisitViewHolder holder;
    private final int position;
    private final MapCallbacks tripListener;

    public VisitItemClickListener(VisitViewHolder holder, int position, MapCallbacks tripListener) {
        this.holder = holder;
        this.position = position;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        if (position != 10) {
            tripListener.openVisit(holder.poiId, holder.dayPeriod, holder.dayNumber, holder.subjectId, holder.visitPosition, holder.listPosition,false);
        }
    }
}
