/*
 * Moves the map to the coordinate read by the base fragment at zoom level 10, but only while the
 * activity is alive, the map exists and CoordinateValidator accepts the pair. The -500 sentinels
 * are therefore never sent to the map, and any exception is logged rather than thrown.
 */
package com.velbevik.view.fragment.map.advice;

import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.CoordinateValidator;

/**
 * Map that moves to the coordinate given in the arguments.
 */
public class LocateCenterFragment extends LocateBaseFragment{

  @Override
  public final void initLocation() {
    getClass().getName();
    try {
      if (!isActivityGone() && map != null && CoordinateValidator.isValidCoordinate(latitude, longitude)) {
        ((SKMapSurfaceViewIMap) map).moveToLocation(org.mapsforge.geo.GeoPoint.createLocation(latitude, longitude), (byte) 10);
      }
    } catch (Exception e) {
      ExceptionReporter.logException(e, false);
    }
  }
}
