/*
 * Shared state of an itinerary row, filled by a subclass's bind and read by the click listeners
 * when a row is tapped. toString gives a one-line summary of list position, id, period and day.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RowViewHolder extends RecyclerView.ViewHolder {

	public int listPosition;
	public int poiId;
	protected int subjectId;
	public boolean hasLocation;
	public boolean isStartingPoint;
	public int visitPosition;
	public int dayPeriod;
	public int dayNumber;

	public RowViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public String toString() {
		String msg = "";
		msg += "position: " + listPosition;
		msg += " id " + poiId;
		msg += " dayPeriod : " + dayPeriod;
		msg += " dayNumber: " + dayNumber;
		return msg;
	}
}
