/*
 * Passes a click on a map balloon to the fragment's onItemTap for the bound point, so it acts like
 * tapping the marker.
 */
package com.velbevik.view.fragment.map.balloon;

import android.view.View;

import com.velbevik.osm.bounds.AirportPoint;

final class PoiClickListener implements View.OnClickListener {
	private final MapFragment map;
	
	private final AirportPoint point;
	
	public PoiClickListener(MapFragment map, AirportPoint point) {
		this.map = map;
		this.point = point;
	}
	

	@Override
	public final void onClick(View v) {
		map.onItemTap(point);
	}
	
}
