/*
 * Shows a static map centered on coordinates passed in the hosting activity's intent. prepareData
 * reads the center and zoom from the intent extras into fields. createMap builds a StaticMapView,
 * taking its map file name from the fragment arguments, and onLoadFinished adds it to the layout.
 * initLocationListener then applies the stored zoom and center to the map's view position. The
 * compass, search, zoom and redraw callbacks do nothing here.
 */
package com.velbevik.view.fragment.map.balloon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.StaticMapView;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

public class CruiseMapFragment extends BaseMapFragment {
	private double latitude;
	
	private double longitude;
	
	private int zoom;
	
	/**
	 * Sentinel for a coordinate missing from the extras; -500 lies outside the valid latitude and
	 * longitude ranges, so it cannot match a real position.
	 */
	final double noValue = -500; 
	

	@Override
	public final int getLayoutId() {
		return R.layout.map_view_cruise;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override
	public final void onAzimuthChanged(float azimuthDegrees) {}
	
	
	@Override
	public final void initViews(View view) {}


	@Override
	public final boolean prepareData() {
		Intent intent = getActivity().getIntent();
		Bundle bundle = intent.getExtras();
		
		// Missing keys fall back to noValue for the center and to -100 for the zoom, and the
		// checks in initLocationListener skip both defaults.
		latitude = bundle.getDouble("center_latitude_key", noValue);
		longitude = bundle.getDouble("center_longitude_key", noValue);
		zoom = bundle.getInt("com.velbevik.osm.views.zoom", -100);
		
		return true;
	}

	
	@Override
	public final MapController createMap(View view) {
		Bundle bundle = getArguments();
		// Without fragment arguments the map file name passed is null.
		return new StaticMapView(getContext(),
				SuggestionDao.getInstance(getContext()),
				bundle != null ? bundle.getString("mapFileName") : null);
	}


	@Override
	public final void onLoadFinished() {
		((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) map);
	}
	
	
	@Override
	public final void initLocation() {
		ViewUtils.restoreMapPosition(
				(BaseMapView) map,
				getClass(),
				hasSavedPosition(),
				session);
	}

	
	@Override
	public final void initLocationListener() {
		try {
			// A zoom of -100 (key absent) or any other negative value leaves the current zoom
			// unchanged.
			if (zoom >= 0) {
				((StaticMapView) map).getMapViewPosition().setZoomLevel((byte) zoom);
			}
						
			// The center moves only when both coordinates were supplied; for example, latitude
			// 59.9 with the longitude missing (-500) keeps the current center.
			if (latitude != noValue && longitude != noValue) {
				((StaticMapView) map).getMapViewPosition().setCenter(new org.mapsforge.geo.GeoPoint(latitude, longitude));
			}
		}
		catch (Exception e) {
			// Failures are logged rather than thrown, so a bad position does not abort the
			// fragment's setup.
			ExceptionReporter.logException(e, false);
		}
	}
	
	
	@Override
	public final void onSearchResult(SKSearchResult searchResult) {}
	
	
	@Override
	public final MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean init, boolean cache,
			boolean routing, boolean clean) {		
		// The redraw task loads nothing, because doInBackground returns null.
		return new MapLoadTask(boundingBox, init, cache) {
			@Override
			protected final Object doInBackground(Object ... params) {
				return null;
			}
			
		};
	}

	
	@Override
	public final void applyZoom(float zoomLevel) {}
	
	
	@Override
	public final String getLogTag() {
		return "Map-Locate";
	}

}
