package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.dao.entity.Ancillary;

/**
 * Repeats exactly the same openAncillaryUrl call as ActionClickListener. The five strings are passed in
 * constructor order, and the context is read from holder.outer when clicked.
 */
final class RetryClickListener implements View.OnClickListener {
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

    public RetryClickListener(ActionHolder holder, Ancillary ancillary, String departureIata, String flightNumber, String departureDate, String reservationNumber, String airline) {
        this.holder = holder;
        this.ancillary = ancillary;
        this.departureIata = departureIata;
        this.flightNumber = flightNumber;
        this.departureDate = departureDate;
        this.reservationNumber = reservationNumber;
        this.airline = airline;
    }
}
