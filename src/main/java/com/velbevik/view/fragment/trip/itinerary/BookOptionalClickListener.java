/*
 * Opens the booking link of a visit detail row through MapCallbacks.openLink, reading
 * holder.bookingUrl at tap time so that it uses the URL stored by the holder's latest bind.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

final class BookOptionalClickListener implements View.OnClickListener {
    private final VisitDetailViewHolder holder;
    private final MapCallbacks tripListener;

    public BookOptionalClickListener(VisitDetailViewHolder holder, MapCallbacks tripListener) {
        this.holder = holder;
        this.tripListener = tripListener;
    }

    @Override
    public void onClick(View view) {
        tripListener.openLink(holder.bookingUrl);
    }
}
