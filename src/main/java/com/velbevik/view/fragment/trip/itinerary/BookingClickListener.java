package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.TripRowCallbacks;

/**
 * Sends the booking URL stored at the last bind; the button is visible only when that URL is
 * non-blank.
 */
final class BookingClickListener implements View.OnClickListener {

	private final PoiViewHolder poiViewHolder;
	private final TripRowCallbacks tripFragment;

	public BookingClickListener(PoiViewHolder holder, TripRowCallbacks callbacks) {
		poiViewHolder = holder;
		tripFragment = callbacks;
	}

	@Override
	public void onClick(final View view) {
		tripFragment.openLink(poiViewHolder.bookingUrl);
	}
}
