package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.TripRowCallbacks;

/**
 * Sends the bound POI id and period; the button is visible only in edit mode and for a visit owned
 * by this user.
 */
final class DeleteClickListener implements View.OnClickListener {

	private final PoiViewHolder poiViewHolder;
	private final TripRowCallbacks tripFragment;

	public DeleteClickListener(PoiViewHolder holder, TripRowCallbacks callbacks) {
		poiViewHolder = holder;
		tripFragment = callbacks;
	}

	@Override
	public void onClick(final View view) {
		tripFragment.removeVisit(poiViewHolder.poiId, poiViewHolder.dayPeriod);
	}
}
