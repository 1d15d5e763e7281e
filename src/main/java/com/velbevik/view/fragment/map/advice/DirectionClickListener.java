package com.velbevik.view.fragment.map.advice;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Trip;
import com.velbevik.view.BaseMtripActivity;

/**
 * Handles a click on the direction button of a {@link MapPoint}.
 */
final class DirectionClickListener implements View.OnClickListener {
  
  /**
   * Keeps the fragment and the POI given at creation. A click with a null POI does nothing.
   */
  public DirectionClickListener(PoiDetailMapFragment frag, MapPoint poi) {
    this.owner = frag;
    this.poi = poi;
  }
  
  private final PoiDetailMapFragment owner;
  private final MapPoint poi;

  @Override
  public final void onClick(View v) {
    if (poi != null) {
      ((BaseMtripActivity) owner.getActivity()).getApplicationContext();
      // The boolean argument is true only when the current accommodation POI id is above 0.
      ActivityNavigator.showBookingFragment(poi.id,-1, poi.width, owner.getActivity(), Trip.getCurrentAccommodationPoiId(SuggestionDao.getInstance(owner.getContext())) > 0, false, 543, owner.getChildFragmentManager());
    }
  }
}
