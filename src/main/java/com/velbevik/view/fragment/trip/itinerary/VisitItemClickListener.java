package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.TripRowCallbacks;

final class VisitItemClickListener implements View.OnClickListener {
    private final VisitViewHolder holder;
    private final int position;
    private final TripRowCallbacks tripListener;

    public VisitItemClickListener(VisitViewHolder holder, int position, TripRowCallbacks tripListener) {
        this.holder = holder;
        this.position = position;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored for holders built with position 10; position is the constructor
        // argument, not the adapter position at click time.
        if (position != 10) {
            tripListener.openVisit(holder.poiId, holder.dayPeriod, holder.dayNumber, holder.subjectId, holder.visitPosition, holder.listPosition,false);
        }
    }
}
