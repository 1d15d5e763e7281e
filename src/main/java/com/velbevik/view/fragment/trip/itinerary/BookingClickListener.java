/*
 * Opens the holder's booking URL through MapCallbacks.openLink. The URL is read at click time, as
 * set by PoiViewHolder.bind for optional visits outside edit mode.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

final class BookingClickListener implements View.OnClickListener {

	private final PoiViewHolder poiViewHolder;
	private final MapCallbacks tripFragment;

	public BookingClickListener(PoiViewHolder holder, MapCallbacks callbacks) {
		poiViewHolder = holder;
		tripFragment = callbacks;
	}

	@Override
	public void onClick(final View view) {
		tripFragment.openLink(poiViewHolder.bookingUrl);
	}
}
