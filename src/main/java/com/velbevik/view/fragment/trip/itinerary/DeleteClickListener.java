package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

/**
 * Sends the bound POI id and period; the button is visible only in edit mode and for a visit owned
 * by this user.
 */
final class DeleteClickListener implements View.OnClickListener {

	private final PoiViewHolder poiViewHolder;
	private final MapCallbacks tripFragment;

	public DeleteClickListener(PoiViewHolder holder, MapCallbacks callbacks) {
		poiViewHolder = holder;
		tripFragment = callbacks;
	}

	@Override
	public void onClick(final View view) {
		tripFragment.removeVisit(poiViewHolder.poiId, poiViewHolder.dayPeriod);
	}
}
