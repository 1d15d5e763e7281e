/*
 * Locates one POI, or a POI built from a picture, on a BitmapPlacementMapView. prepareData reads a
 * picture flag, a map mode, a POI id and a picture id. It takes them from the fragment arguments,
 * or from the activity intent when there are no arguments, and restore loads the matching Poi into
 * a field. initLocationListener then shows that Poi, with a bitmap preview in trip journal mode or
 * as a single item otherwise, and redraws the overlays. Redraw tasks load nothing and item taps
 * are ignored.
 */
package com.velbevik.view.fragment.map.balloon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.BitmapPlacementMapView;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.tahiti.R;

public class PoiLocateFragment extends OverlayMapFragment {

	private Poi poi;
	
	private View balloonView;
	
	private AppSection mode;

	
	@Override
	public final int getLayoutId() {
		return R.layout.map_view;
	}


	@Override
	public final void initViews(View view) {
		balloonView = view.findViewById(R.id.balloon_main_layout);
		balloonView.setVisibility(View.GONE);
		view.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
		view.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
	}
	

	@Override
	public final boolean prepareData() {
		Bundle bundle = getArguments();
		// The intent is read only when there are no arguments, so all four values come from one
		// source and are never mixed.
		Intent intent = bundle != null ? null : getActivity().getIntent();
		
		// Missing values default to no picture flag, LOCATE_POI mode and -10 for both ids.
		return restore(
				bundle != null
				? bundle.getBoolean("is_picture", false)
				: intent.getBooleanExtra("is_picture", false),
				
				bundle != null
				? AppSection.valueOf(bundle.getInt("com.velbevik.map.mode", AppSection.LOCATE_POI.id))
				: AppSection.valueOf(intent.getIntExtra("com.velbevik.map.mode", AppSection.LOCATE_POI.id)),
						
				bundle != null
				? bundle.getInt("ID_POI_KEY", -10)
				: intent.getIntExtra("ID_POI_KEY", -10),
						
				bundle != null
				? bundle.getInt("ID_PICTURE", -10)
				: intent.getIntExtra("ID_PICTURE", -10));
	}
	
	
	private boolean restore(boolean isPicture, AppSection appMode, int poiId, int pictureId) {
		mode = appMode;

		// Cases are checked in order: with the picture flag, LOCATE_POI loads the POI by poiId,
		// LOCATE_POI_PICTURE wraps the picture found by pictureId, and any other mode looks up a
		// picture by poiId. Without the flag the POI is loaded by poiId whatever the mode. For
		// example, TRIP_JOURNAL with is_picture true and ID_POI_KEY 7 builds the Poi from picture
		// 7.
		if (appMode == AppSection.LOCATE_POI && isPicture) {
			poi = Poi.loadById(poiId, SuggestionDao.getInstance(getContext()));
			return true;
		}
		
		if (appMode == AppSection.LOCATE_POI_PICTURE && isPicture) {
			Picture picture = Picture.findByPk(SuggestionDao.getInstance(getContext()),
					pictureId);
			poi = new Poi(picture, SuggestionDao.getInstance(getContext()));
			return true;
		}
		
		if (isPicture) {
			Picture picture = Picture.findByPk(SuggestionDao.getInstance(getContext()),
					poiId);
			poi = new Poi(picture, SuggestionDao.getInstance(getContext()));
			return true;
		}

		poi = Poi.loadById(poiId, SuggestionDao.getInstance(getContext()));
		
		// Every path returns true, including when a lookup finds nothing.
		return true;
	}


	@Override
	public final MapController createMap(View view) {
		return new BitmapPlacementMapView(getContext(), SuggestionDao.getInstance(getContext()));
	}
	

	@Override
	public final void onLoadFinished() {
		((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) map);
		((BitmapPlacementMapView) map).setZoomButtons(
				getView().findViewById(R.id.zoomPlusIB),
				getView().findViewById(R.id.zoomMinusIB));
		((BitmapPlacementMapView) map).setBaloonEvenHandler(this);		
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
			// A null mode counts as not being in trip mode.
			boolean isTripMode = mode != null ? mode == AppSection.TRIP_JOURNAL : false;
			if (isTripMode) {
				((BitmapPlacementMapView) map).showItemWithBitmap(poi,
						BitmapHelper.loadPreview(poi.name, getContext()));
			} else {
				((BitmapPlacementMapView) map).showSingleItem(poi);
			}
						
			if (map != null) {
				((BitmapPlacementMapView) map).getOverlayController().redraw();
			}
		}
		catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing these drops references to the loaded Poi, the mode and the destroyed view.
		poi = null;
		mode = null;
		balloonView = null;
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
	public final void onItemTap(AirportPoint point) {
	}

	
	@Override
	public final String getLogTag() {
		return "Map-Locate-Poi";
	}

}
