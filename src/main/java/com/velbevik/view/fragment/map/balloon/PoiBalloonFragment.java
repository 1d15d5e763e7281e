/*
 * Shows a single point of interest on a BitmapPlacementMapView whose balloon and zoom buttons
 * start hidden. prepareData reads the launching activity's intent to choose the mode and load the
 * Poi, either by id or built from a Picture. initLocationListener then places that Poi on the map,
 * along with a preview bitmap in trip journal mode, so it relies on the fields prepareData set.
 * onLoadFinished inserts the map that createMap built into the layout and wires its zoom buttons
 * and balloon handler, while most other overrides only delegate to the parent.
 */
package com.velbevik.view.fragment.map.balloon;

import android.content.Intent;
import android.location.Location;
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
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.tahiti.R;
import org.mapsforge.android.maps.overlay.OverlayItem;

public class PoiBalloonFragment extends OverlayMapFragment implements BaseMapView.MapListener {

	private AppSection mode;
	private Poi poi;
	private View balloonLayout;
	
	@Override
	public final int getLayoutId() {
		return R.layout.map_view;
	}

	@Override
	public final String getLogTag() {		
		return "Map-Position";
	}

	@Override
	public final void onAzimuthChanged(float azimuth) {		
		super.onAzimuthChanged(azimuth);
	}

	@Override
	public final void onStateChanged(int model_id) {
		super.onStateChanged(model_id);
	}

	@Override
	public final void onLocationUpdated(Location location, String title,
			int ordinalNr, int groupNr, String itemText, boolean first,
			int updateFlag, boolean updateCenter) {

		super.onLocationUpdated(location, title, ordinalNr, groupNr, itemText,
				first, updateFlag, updateCenter);
	}

	@Override
	public final void onBalloonRequested(OverlayItem event,
			AirportPoint airportPoint, ItemOverlay2 mapPositionOverlay) {
		super.onBalloonRequested(event, airportPoint, mapPositionOverlay);
	}

	@Override
	public final boolean isActive() {
		return super.isActive();
	}

	@Override
	public final void applyZoom(float delta) {
		super.applyZoom(delta);
	}

	
	/**
	 * Item taps are consumed here with no action and no call to the parent.
	 */
	@Override
	public final void onItemTap(AirportPoint poi) {

	}

	@Override
	public final void onItemLongPress(AirportPoint point) {
		super.onItemLongPress(point);
	}

	@Override
	public final void initViews(View v) {
		// The zoom buttons hidden here are the same views onLoadFinished later hands to the map
		// view.
		balloonLayout = v.findViewById(R.id.balloon_main_layout);
			balloonLayout.setVisibility(View.GONE);
			v.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
			v.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
	}
	

	@Override
	public final boolean prepareData() {
		Intent intent = getActivity().getIntent(); 
		// Missing extras fall back to no photo, the LOCATE_POI mode id, and an id of -10.
		boolean withPhoto = intent.getBooleanExtra("is_picture", false);
		mode = AppSection.valueOf(intent.getIntExtra("com.velbevik.map.mode", AppSection.LOCATE_POI.id));
		int id = intent.getIntExtra("ID_POI_KEY", -10);
		
		// With a photo, LOCATE_POI loads the Poi by id, LOCATE_POI_PICTURE builds it from the
		// picture under ID_PICTURE, and any other mode builds it from the picture whose key is
		// ID_POI_KEY. Without a photo, the Poi is always loaded by id.
		if (mode != null && mode == AppSection.LOCATE_POI && withPhoto) {
			poi = Poi.loadById(id, SuggestionDao.getInstance(
					getContext()));
		} else {
			if (mode != null && mode == AppSection.LOCATE_POI_PICTURE && withPhoto) {
				poi = new Poi(Picture.findByPk(SuggestionDao.getInstance(getContext()), intent.getIntExtra("ID_PICTURE", -10)), SuggestionDao.getInstance(getContext()));
			} else if (withPhoto){
				poi = new Poi(Picture.findByPk(SuggestionDao.getInstance(
						getContext()), id), SuggestionDao.getInstance(
						getContext()));
			} else {
				poi = Poi.loadById(id, SuggestionDao.getInstance(
						getContext()));
			}
		}
			
		// The result is true whatever the loading step produced.
		return true;
	}

	@Override
	public final void onLoadFinished() {
		((LinearLayout)getView().findViewById(R.id.mapContentView)).addView((View) map);
		((BitmapPlacementMapView) this.map).setZoomButtons(
				getView().findViewById(R.id.zoomPlusIB),
				getView().findViewById(R.id.zoomMinusIB));
		((BitmapPlacementMapView) this.map).setBaloonEvenHandler(this);
	}

	@Override
	public final void initLocation() {
		// Restores the stored map position, keyed by this fragment's class and by whether a saved
		// position exists.
		ViewUtils.restoreMapPosition((BaseMapView)map
				, getClass() , hasSavedPosition(), session);
	}

	@Override
	public final void initLocationListener() {
		try {
			if (mode != null && mode == AppSection.TRIP_JOURNAL) {
				// trip journal entries are shown together with their preview image
				((BitmapPlacementMapView) this.map).showItemWithBitmap(
						poi,
						BitmapHelper.loadPreview(poi.name, getContext()));
			} else {
				((BitmapPlacementMapView) this.map).showSingleItem(poi);
			}			
			
			// Redraws the overlays so the item placed just above becomes visible.
			if (this.map != null) {
				((BitmapPlacementMapView)this.map).getOverlayController().redraw();
			}
		} catch (Exception e) {
			// Any failure while placing the item is logged and not rethrown, so the map stays up
			// without the item.
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public void onDestroy() {	
		super.onDestroy();
		// References are cleared after the parent has finished tearing down.
		poi = null;
		mode = null;
		balloonLayout = null;
	}

	@Override
	public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox osmBounds,
			boolean showZoomBalloon, boolean forceUpdate, boolean center,
			boolean showErrors) {
		// The background step does no work and returns null, so this redraw task loads nothing.
		return new AbstractMapFragment.MapLoadTask(osmBounds,  showZoomBalloon, forceUpdate){
			@Override
			protected final Object doInBackground(Object[] arg0) {
				return null;
			}			
		};
	}

	@Override
	public final MapController createMap(View v) {
		// onLoadFinished and initLocationListener cast the map to BitmapPlacementMapView, which
		// depends on this method returning that type.
		return new BitmapPlacementMapView(getContext(), SuggestionDao.getInstance(
				getContext()));
	}
}
