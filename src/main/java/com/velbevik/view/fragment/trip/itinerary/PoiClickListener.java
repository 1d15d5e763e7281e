/*
 * Forwards a tap on a visit row to openVisit with seven holder values: id, period, day, subject,
 * visit position, list position and the starting-point flag. They are read at click time, so
 * recycled rows report their latest bind.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import com.velbevik.view.fragment.trip.MapCallbacks;

final class PoiClickListener implements View.OnClickListener {

	private final PoiViewHolder poiViewHolder;
	private final MapCallbacks tripFragment;

	public PoiClickListener(PoiViewHolder holder, MapCallbacks callbacks) {
		poiViewHolder = holder;
		tripFragment = callbacks;
	}

	@Override
	public void onClick(final View view) {
		tripFragment.openVisit(poiViewHolder.poiId, poiViewHolder.dayPeriod, poiViewHolder.dayNumber, poiViewHolder.subjectId, poiViewHolder.visitPosition, poiViewHolder.listPosition, poiViewHolder.isStartingPoint);
	}
}
