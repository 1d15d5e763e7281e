/*
 * Centers a map on a coordinate and zoom level supplied by the host activity or the fragment
 * arguments. prepareData fills the latitude, longitude and zoom fields through readArguments.
 * initLocationListener then applies them to the map, and loadMapDefinition picks the bounding box
 * around the same coordinate. Until prepareData runs, the fields hold out-of-range sentinels, so
 * the map is neither zoomed nor moved. Map region, tap and state callbacks are left empty, and
 * balloons are disabled.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.velbevik.view.map.LocateOnMapActivity;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKScreenPoint;
import com.tahiti.R;

/**
 * Map that centers on a coordinate and zoom level read from the arguments.
 */
public class LocateBaseFragment extends BaseMapFragment {
  
  /**
   * -500 lies outside any valid latitude or longitude and marks "not set"; initLocationListener
   * moves the map only when neither coordinate still equals it.
   */
  protected double latitude = -500;
  protected double longitude = -500;
  /**
   * -100 marks "no zoom read"; after the byte cast it stays negative, so the zoom >= 0 check skips
   * it.
   */
  private int zoomLevel = -100;
  
  @Override
  public final void initViews(View rootView) {
    super.initViews(rootView);
    // Root clicks go to a shared listener that does nothing.
    rootView.setOnClickListener(LocateNoOpClickListener.INSTANCE);
  }
  
  @Override
  public final SKMapSurfaceViewIMap createMapSurface(View rootView) {
    return rootView.findViewById(R.id.glSurface);
  }

  @Override
  public final SKMapSurfaceViewIMap createMap(View rootView) {
    return createMapSurface(rootView);
  }

  @Override
  public final BoundingBox loadMapDefinition() {
    // Uses whatever coordinate prepareData stored, including the -500 sentinels if no arguments
    // were found.
    return BoundingBox.findForLocation(new org.mapsforge.geo.GeoPoint(latitude, longitude), SuggestionDao.getInstance(getContext()));
  }

  @Override
  public final void initLocationListener() {
    // The byte cast keeps the default 17 as 17, but a zoom of 200 wraps to -56 and is then skipped
    // by the zoom >= 0 check.
    byte zoom = (byte)zoomLevel;
    double lat = latitude;
    double lng = longitude;
    if (map != null) {
      if (zoom >= 0)map.setZoomLevel(zoom);
      if (lat != - 500 && lng != - 500)map.moveToCoordinates(lat, lng);
    }
  }
  
  @Override
  public final boolean prepareData() {
    FragmentActivity activity = getActivity();
    // Intent extras win only when the host is LocateOnMapActivity and both the intent and its
    // extras are non-null; every other case falls through to the fragment arguments.
    if (activity instanceof LocateOnMapActivity) {
      Intent intent = activity.getIntent();
      if (intent != null) {
        Bundle arguments = intent.getExtras();
        if (arguments != null) {
          return readArguments(arguments);
        }
      }
    }
    // getArguments may be null, in which case readArguments leaves all fields at their sentinels.
    return readArguments(getArguments());
  }
  
  private boolean readArguments(Bundle arguments) {
    if (arguments != null) {
      latitude = arguments.getDouble("center_latitude_key", -500);
      longitude = arguments.getDouble("center_longitude_key", -500);
      // A missing zoom key gives 17, not the -100 sentinel, so any non-null bundle always yields a
      // usable zoom.
      zoomLevel = arguments.getInt("com.velbevik.osm.views.zoom", 17);
    }
    // Returns true whether or not anything was read.
    return true;
  }

  @Override
  public final String getLogTag() {
    return "Map-Locate";
  }
  
  @Override
  public final int getLayoutId() {
    return R.layout.map_view_sk_new;
  }
  
  @Override
  public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
  }
  
  @Override
  public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
  }
  
  @Override
  public void onSingleTap(SKScreenPoint skScreenPoint) {
  }
  
  @Override
  public final void onMapStateChanged(boolean redraw, boolean cleanup, boolean useCachedOnly, boolean drawPois) {
    // nothing to do
  }
  
  @Override
  public final boolean isBalloonEnabled() {
    return false;
  }
  
  @Override
  public void onAnnotationSelected(SKAnnotation annotation) {}

  private SKAnnotation selectedAnnotation3;

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops the annotation reference when the fragment is destroyed.
    selectedAnnotation3 = null;
  }

  @Override
  public final void onMapSetup() {
    // With no selected annotation the callout is hidden; otherwise the POI pager opens for the
    // annotation's id and the subject id looked up from it.
    if (selectedAnnotation3 == null) {
      calloutView.setVisibility(View.GONE);
    } else {
      CameraFragment.showPoiPager(11000, selectedAnnotation3.getUniqueID(), Poi.findSubjectId(selectedAnnotation3.getUniqueID(), SuggestionDao.getInstance(getContext())), false, 0, getChildFragmentManager());
    }
  }
}
