/*
 * Drives the main exploration map, a SelectionOverlay showing featured accommodation, optional
 * street paths and a slide-up balloon with POI details. prepareData reads the map mode and the
 * stored street id from AppSettings. initLocationListener then centers the map on the recent
 * location or on a POI id from the intent; otherwise it may reset to exploration mode through
 * onMapLoaded. Taps on map items or on the balloon open POI screens through the child fragment
 * manager. Search results store a street id and draw its path, and onDataLoaded and
 * onMapStateChanged refresh the overlay contents.
 */
package com.velbevik.view.fragment.map.balloon;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.map.MapController;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.SelectionOverlay;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.skobbler.ngx.search.SKSearchResult;
import com.tahiti.R;
import org.mapsforge.android.maps.MapViewPosition;
import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;

public class MapFragment extends BaseMapFragment implements BaseMapView.MapListener{

	/**
	 * Balloon layout found in initViews; SelectionOverlay receives it in onLoadFinished, and
	 * onBalloonRequested binds POI details to it.
	 */
	private View balloonView;

	private AppSection mode;

	/**
	 * Street id from settings or from the last search; -1 means no street, as the checks in
	 * compute and onDataLoaded show.
	 */
	private int poiId;
	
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
		final Context context = getContext();		
		// EXPLORATION's id is passed as the fallback for the stored mode.
		mode = AppSection.valueOf(AppSettings.getMapMode2(context, AppSection.EXPLORATION.id));
		poiId = AppSettings.getStreetUserEntry(context);
		
		return true;
	}

	
	@Override
	public final MapController createMap(View view) {
		return new SelectionOverlay(getContext(), SuggestionDao.getInstance(getContext()));
	}

	@Override
	public final void onLoadFinished() {		
		((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) map);
		((SelectionOverlay) map).setBaloonEvenHandler(this);
		((SelectionOverlay) map).setNewViewBalon(balloonView);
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
			// First choice: in the around-me mode with a cached location, center on that location
			// at two levels below the map's maximum zoom, then stop.
			if (mode == AppSection.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME) {
				Location location = LocationCache.getInstance().getRecentLocation();				
				if (location != null) {
					MapViewPosition pos = ((SelectionOverlay) map).getMapViewPosition();
					pos.setZoomLevel((byte)(((SelectionOverlay) map).getZoomLevelMax()-2));					
					pos.setCenter(location.getLatitude(), location.getLongitude());
					return;
				}
			}

			// Second choice: a positive POI id in the intent is shown as a single item. If
			// showSingleItem returns false, control falls through to the mode check.
			if (getActivity().getIntent() != null) {
				int poi = getActivity().getIntent()
						.getIntExtra("ID_POI_KEY_TO_CENTER", -1);
				if (poi > 0) {					
					Poi poiPoint = Poi.loadPoiBasic(poi, SuggestionDao.getInstance(getContext()));
					if (((SelectionOverlay) map).showSingleItem(poiPoint)) {
						return;
					}
				}
			}

			AppSection mode = this.mode;
			// Reached when neither branch returned. onMapLoaded runs unless the mode is ROUTAGE or
			// STREETS, and a null mode also triggers it.
			if (mode == null || mode != AppSection.ROUTAGE && this.mode != AppSection.STREETS) {
				onMapLoaded();
			}

			// The overlays are redrawn in every case that reaches this point.
			if (map != null) {
				((SelectionOverlay) map).getOverlayController().redraw();
			}
		} catch (Exception e) {
			// Any failure in the steps above falls back to the same reset done through
			// onMapLoaded.
			onMapLoaded();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing these drops references to the destroyed view and mode.
		mode = null;
		balloonView = null;
	}


	@Override
	public final boolean shouldInterceptTouch(int poiId) {
		// Loads the POI by id. When the overlay can show it alone, zooms to two below the maximum
		// and returns true to consume the touch; otherwise returns false.
		if (map != null) {
			Poi poiPoint = Poi.loadPoiBasic(poiId, SuggestionDao.getInstance(getContext()));
			if (((SelectionOverlay) map).showSingleItem(poiPoint)) {
				((SelectionOverlay) map).getMapViewPosition().setZoomLevel(
						(byte) (((SelectionOverlay) map).getZoomLevelMax()-2));
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final void onSearchResult(SKSearchResult searchResult) {
		// The search id is cast to int and kept both in settings and in the field; compute() reads
		// its own copy, and onResult draws the path it loads on the main thread.
		AppSettings.setStreetUserEntry((int) searchResult.getId(), getContext());
		poiId = (int) searchResult.getId();
		final int streetId = poiId;

		AsyncRunner.runInBackground(new BackgroundTask<ArrayList<ArrayList<GeoPoint>>>() {

			@Override
			public final ArrayList<ArrayList<GeoPoint>> compute() throws Exception {
				// street view
				if (streetId != -1) {
					return StreetQueries.loadStreetNodes(streetId, SuggestionDao.getInstance(getContext()));
				}

				return null;
			}

			@Override
			public final void onPrepare() {
				super.onPrepare();
				showStatus(145);
			}

			@Override
			public final void onResult(ArrayList<ArrayList<GeoPoint>> result) {
				super.onResult(result);
				// The result can arrive after the activity is gone, and then no path is drawn and no
				// message is shown.
				if (!isActivityGone()) {
					// A null result, which compute returns for street id -1, draws nothing but
					// still shows the message.
					if (result != null) {
						((SelectionOverlay) map).showStreetViewPath(result, true);
					}
					showMessage(145);
				}
			}

		});
	}

	@Override
	public final void onMapLoaded() {
		super.onMapLoaded();
		// After the parent's handling, the stored map mode is reset to EXPLORATION and the stored
		// direction to -1.
		AppSettings.setMapMode2(AppSection.EXPLORATION.id, getContext());
		AppSettings.setCurrentDirection(-1, getContext());
	}

	@Override
	public final void onDataLoaded() {
		super.onDataLoaded();
		
		if (map == null) {
			return;
		}
		
		try {
			((SelectionOverlay) map).setAccomodation(Poi.loadFeatured(SuggestionDao.getInstance(getContext())));
			
			// The street nodes load synchronously here, and only in STREETS mode with a street id
			// set.
			if (mode == AppSection.STREETS && poiId != -1) {
				((SelectionOverlay) map).setStreeViewPath(
						StreetQueries.loadStreetNodes(poiId, SuggestionDao.getInstance(getContext())));				
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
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
	public final void onItemLongPress(AirportPoint point) {
	}

	@Override
	public final void onItemTap(AirportPoint point) {
		// Connected points are focused on the map, points whose subtitle is "coupon" (in any case)
		// open the share view, and all other points open the POI pager.
		if (point.isConnected) {
			((SelectionOverlay) map).focusItem(point);
		} else if ("coupon".equalsIgnoreCase(point.subtitle)) {
			CameraFragment.showPoiWithShare(15200405, point.id,
					point.groupId, 0, -1, -1, getChildFragmentManager());
		} else {
			CameraFragment.showPoiPager(11000, point.id, point.groupId,
					false, 0, getChildFragmentManager());
		}
	}


	@Override
	public final void onBalloonRequested(org.mapsforge.android.maps.overlay.OverlayItem event, final AirportPoint point, ItemOverlay2 overlay) {
		if (map == null) {
			return;
		}
		
		// No balloon appears when the map is missing or when MapDao finds no record for the
		// point's id.
		MapPoint mapPoint = MapDao.loadPoi(point.id, false, SuggestionDao.getInstance(getContext()));
		if (mapPoint == null) {
			return;
		}

		MarkerBalloonFactory.bindPoiDetails(
				mapPoint,
				Typefaces.getMtripSubjectsFont(getContext()),
				balloonView);

		ImageView iv = balloonView.findViewById(R.id.photoIV);
		ImageLoader.load(iv, mapPoint.address, mapPoint.category);

		// New listeners bound to this point replace those from an earlier balloon, so clicks act
		// on the latest point.
		balloonView.setOnClickListener(new PoiClickListener(this, point));
		balloonView.findViewById(R.id.directionTV).setOnClickListener(
				new DirectionClickListener(this, point));

		ViewUtils.showWithSlideUp(balloonView);
	}


	@Override
	public final void onMapStateChanged(boolean init, boolean cache, boolean routing, boolean clean) {
		// Skipped before a map exists or once the activity is gone.
		if (map == null || isActivityGone()) {
			return;
		}
		((SelectionOverlay) map).refreshItems(clean, true);
		((SelectionOverlay) map).getOverlayController().redraw();
	}

	@Override
	public final void applyZoom(float sektionFlag) {
		super.applyZoom(sektionFlag);
	}
		
	@Override
	public final String getLogTag() {
		return "Map";
	}

}
