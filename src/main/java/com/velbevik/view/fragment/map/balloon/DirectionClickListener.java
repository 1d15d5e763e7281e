/*
 * Handles a click on the direction control of a map balloon. It opens the booking fragment for the
 * point's id and group in the map fragment's child fragment manager, and passes whether a current
 * accommodation exists.
 */
package com.velbevik.view.fragment.map.balloon;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.poi.Trip;
import com.velbevik.view.BaseMtripActivity;

final class DirectionClickListener implements View.OnClickListener {
	private final MapFragment map;
	
	private final AirportPoint point;
	
	/**
	 * The fragment and the point are fixed at construction, so each balloon gets a new listener.
	 */
	public DirectionClickListener(MapFragment map, AirportPoint point) {
		this.map = map;
		this.point = point;
	}
	

	@Override
	public final void onClick(View v) {
		((BaseMtripActivity) map.getActivity()).getApplicationContext();
		// The boolean argument is true only when the current accommodation POI id is above zero.
		ActivityNavigator.showBookingFragment(point.id, 
				-1, 
				point.groupId,
				map.getActivity(),
				Trip.getCurrentAccommodationPoiId(
						SuggestionDao.getInstance(map.getContext())) > 0,
				false,
				543,
				map.getChildFragmentManager());
	}
	
}
