package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Passes the five strings to openAncillaryUrl in constructor order, so swapping arguments at a call site
 * changes their meaning. The context is read from holder.outer at click time, not stored.
 */
final class ActionClickListener implements View.OnClickListener {
    private final ActionHolder holder;
    private final Ancillary ancillary;
    private final String departureIata;
    private final String flightNumber;
    private final String departureDate;
    private final String reservationNumber;
    private final String airline;

    @Override
    public final void onClick(View view) {
        holder.outer.openAncillaryUrl(holder.outer.getContext(), ancillary, departureIata, flightNumber, departureDate, reservationNumber, airline);
    }

    public ActionClickListener(ActionHolder holder, Ancillary ancillary, String departureIata, String flightNumber, String departureDate, String reservationNumber, String airline) {
        this.holder = holder;
        this.ancillary = ancillary;
        this.departureIata = departureIata;
        this.flightNumber = flightNumber;
        this.departureDate = departureDate;
        this.reservationNumber = reservationNumber;
        this.airline = airline;
    }
}
