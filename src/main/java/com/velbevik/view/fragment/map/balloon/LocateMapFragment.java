/*
 * Centers an accommodation map on a position and zoom taken from a LocateOnMapActivity's intent
 * extras, or otherwise from the fragment arguments. prepareData chooses the source, and
 * restoreFromBundle stores the center and zoom in fields. initLocationListener later applies those
 * fields to the AccommodationMapView. onLoadFinished attaches the map, gives it the zoom buttons
 * and registers this fragment as its balloon handler. onSearchResult loads a street's nodes in the
 * background and draws them as a path, and applyZoom sets the map's north orientation.
 */
package com.velbevik.view.fragment.map.balloon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.AccommodationMapView;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.map.LocateOnMapActivity;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;

import java.util.ArrayList;

public class LocateMapFragment extends OverlayMapFragment {
	/**
	 * Sentinel for a missing coordinate; -500 is outside any valid latitude or longitude.
	 */
	final double noValue = -500;
	
	private double latitude;
	
	private double longitude;
	
	private int zoom;

	

	@Override
	public final int getLayoutId() {
		return R.layout.map_view;
	}

	@Override
	public final void initViews(View view) {
		// The balloon and both zoom buttons are hidden here; onLoadFinished still hands the hidden
		// zoom buttons to the map view.
		view.findViewById(R.id.balloon_main_layout).setVisibility(View.GONE);
		view.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
		view.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
	}

	@Override
	public final boolean prepareData() {
		FragmentActivity activity = getActivity();
				
		// Intent extras are used only when the host is a LocateOnMapActivity with a non-null
		// intent and non-null extras; every other case reads the fragment arguments.
		if (activity instanceof LocateOnMapActivity) {
			Intent intent = activity.getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					return restoreFromBundle(bundle);
				}
			}
		}
				
		return restoreFromBundle(getArguments());
	}
	
	private boolean restoreFromBundle(Bundle bundle) {
		// With a null bundle the fields keep their Java defaults of 0 and true is still returned.
		// initLocationListener then sets zoom 0 and center 0,0, because 0 passes both checks.
		if (bundle != null) {
			latitude = bundle.getDouble("center_latitude_key", noValue);
			longitude = bundle.getDouble("center_longitude_key", noValue);
			zoom = bundle.getInt("com.velbevik.osm.views.zoom", -100);
		}

		return true;
	}

	@Override
	public final MapController createMap(View view) {
		return new AccommodationMapView(getContext(), SuggestionDao.getInstance(getContext()));
	}


	@Override
	public final void onLoadFinished() {
		((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) map);
		((AccommodationMapView) map).setZoomButtons(
				getView().findViewById(R.id.zoomPlusIB),
				getView().findViewById(R.id.zoomMinusIB));
		((AccommodationMapView) map).setBaloonEvenHandler(this);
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
			// A negative zoom, such as the -100 default for an absent key, keeps the current zoom.
			if (zoom >= 0) {
				((AccommodationMapView) map).getMapViewPosition().setZoomLevel((byte) zoom);
			}
			// The center is set only when both coordinates differ from the sentinel.
			if (latitude != noValue && longitude != noValue) {
				((AccommodationMapView) map).getMapViewPosition().setCenter(new org.mapsforge.geo.GeoPoint(latitude, longitude));
			}
		}
		catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public final void onSearchResult(final SKSearchResult searchResult) {
		// The search result id is cast to int and used as the street id. Its nodes load off the
		// main thread, and onResult draws them as a path.
		AsyncRunner.runInBackground(new BackgroundTask<ArrayList>() {

			@Override
			public final ArrayList compute() throws Exception {
				// street view
				return StreetQueries.loadStreetNodes((int) searchResult.getId(), SuggestionDao.getInstance(getContext()));
			}

			@Override
			public final void onResult(ArrayList result) {
				super.onResult(result);
				((AccommodationMapView) map).showStreetViewPath(result, true);
			}

		});
	}
	
	@Override
	public final MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean init, boolean cache,
			boolean routing, boolean clean) {		
		return new MapLoadTask(boundingBox, init, cache) {
			@Override
			protected final Object doInBackground(Object ... params) {
				return null;
			}
			
		};
	}

	@Override
	public final void applyZoom(float sektionFlag) {
		// Does nothing while map is null; otherwise the float is rounded to the nearest int (for
		// example, 2.6 gives 3) and passed as the north orientation.
		if (map == null) {
			return;
		}		
		((AccommodationMapView) map).setNorthOrientation(Math.round(sektionFlag));
	}

	@Override
	public final void onItemTap(AirportPoint point) {
	}

	@Override
	public final String getLogTag() {
		return "Map-Locate";
	}

}
