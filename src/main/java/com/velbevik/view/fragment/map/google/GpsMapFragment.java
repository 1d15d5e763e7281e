/*
 * Shows subject markers and a featured place on a clustered Google map, and decides once where to
 * put the camera. loadInBackground collects marker options for each subject row flagged
 * ZSHOW_ON_MAP, plus the featured place. onDataLoaded replaces the cluster items. On its first run
 * with a cluster manager, it places the camera from the selected place, the stored bounds or a
 * saved position. initLocation makes a similar choice from the activity intent and per-destination
 * saved values. Info windows are built from comma-separated fields of the marker snippet.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.map.google.model.MapMarkerItem;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.tahiti.R;

import java.util.ArrayList;

public class GpsMapFragment extends AbstractGoogleMapFragment {

    /**
     * prefKey selects the position AppSettings reads in onDataLoaded. selectedPoi, set in
     * initLocation, takes camera priority and is the id passed to MapDao. cameraPlaced limits
     * camera placement to one load.
     */
    private int prefKey = 947381;
	// selected poi
	private Poi selectedPoi;
	// camera already placed by a previous load
	private boolean cameraPlaced;

	@Override
	public final void initLocationListener() {
		// Triggers the first data load one second later; later loads come from map state and
		// center changes.
		new Handler().postDelayed(new GpsRefreshRunnable(this), 1000);
	}

	@Override
	public final void onMapStateChanged(boolean topMarginChanged, boolean leftMarginChanged, boolean rightMarginChanged, boolean bottomMarginChanged) {
		loadDataAsync();
	}

	@Override
	public final void onMapCenterChanged(final org.mapsforge.geo.GeoPoint gp) {
		loadDataAsync();
	}

	@Override
	public final void onLoadFinished() {
		// The info window adapter is installed only when both the wrapper and its GoogleMap exist.
		super.onLoadFinished();
		if(this.map == null) {
			return;
		}
		GoogleMap map = ((com.velbevik.map.google.GoogleMtripMap)this.map).map;
		if(map == null) {
			return;
		}
		map.setInfoWindowAdapter(createInfoWindowAdapter());
	}

	@Override
	public final void initLocation() {
		if(this.map == null) {
			return;
		}
		GoogleMap map = ((com.velbevik.map.google.GoogleMtripMap)this.map).map;
		if(map == null) {
			return;
		}
		Context ctx = getContext();
		// show a selected poi if needed: set from parent activity
		this.selectedPoi = Poi.loadById(getActivity().getIntent().getIntExtra("ID_POI_KEY", -10), SuggestionDao.getInstance(getContext()));
		if (this.selectedPoi != null) {
			((com.velbevik.map.google.GoogleMtripMap)this.map).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.selectedPoi.getLatitude(), this.selectedPoi.getLongitude()), 17));
			return;
		}
		AppSettings2.getInstance(ctx);
		// Either flag recenters on the stored bounds at their minimum zoom. Both flags are cleared
		// only when the bounds and their center exist.
		if (this.session.getBooleanFlag(AppSettings2.installKey(AppSettings2.appName)) || AppSettings.isResetGmap(ctx)) {
			BoundingBox bb = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(getContext()));
			if (bb != null) {
				org.mapsforge.geo.GeoPoint gp = bb.getCenter();
				if (gp != null) {
					((com.velbevik.map.google.GoogleMtripMap)this.map).animateCamera(CameraUpdateFactory.newLatLngZoom(gp.asLatLng(), bb.minZoom));
					AppSettings2.getInstance(ctx);
					this.session.putBooleanPersistent(AppSettings2.installKey(AppSettings2.appName), false);
					
					AppSettings.setResetGmap(ctx, false);
				}
			}
		}
		else if (hasSavedPosition()) {
			AppSettings2.getInstance(getContext());
			String currentName = AppSettings2.getDestinationName(getContext());
			org.mapsforge.core.model.MapPosition pos = ((com.velbevik.map.google.GoogleMtripMap)this.map).getMapPosition();
			if(pos != null) {
				float lat = this.session.getFloat(latitudeKey(currentName), (float)pos.geoPoint.getLatitude());
				float lon = this.session.getFloat(longitudeKey(currentName), (float)pos.geoPoint.getLongitude());
				int zoom = this.session.getInt(zoomKey(currentName), pos.zoomLevel);
				((com.velbevik.map.google.GoogleMtripMap) this.map).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.selectedPoi = null;
		// Resetting it lets the next data load place the camera again.
		this.cameraPlaced = false;
	}

	@Override
	public final MapLoadTask createRedrawTask(BoundingBox bbox, boolean force, boolean refresh2, boolean forceZoom, boolean bounds) {
		return null;
	}

	@Override
	public final boolean isMapInteractive() {
		return true;
	}

	@Override
	protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
		return new GoogleMap.InfoWindowAdapter() {
			@Override
			public final View getInfoWindow(final Marker marker) {
				try {
					// Anchors the window at the bottom center of the marker image.
					marker.setInfoWindowAnchor(0.5f, 1.0f);
					String snippet = marker.getSnippet();
					// The snippet needs at least five comma-separated fields: field 3 is parsed as
					// an integer and field 4 is passed as text. A null snippet, fewer fields or a
					// non-integer field 3 throws.
					String[] parts = snippet.split(",");
					return MarkerBalloonFactory.inflateMarkerView(Integer.valueOf(parts[3]), parts[4], getContext(), null, R.layout.marker_big_layout);
				} catch (Exception e) {
					// malformed snippet: no info window
				}
				// When this returns null, the map asks getInfoContents, which also returns null,
				// so the default window is shown.
				return null;
			}

			@Override
			public final View getInfoContents(final Marker marker) {
				return null;
			}
		};
	}

	@Override
	protected final Bitmap createIcon(final int markerSymbolResId, final int colorCode, final String markerText) {
		return toBitmap(MarkerBalloonFactory.createMarkerDrawable(colorCode, markerText, null, getContext()));
	}

	@Override
	protected final Object[] loadInBackground() {
		if (isActivityGone()) {
			return null;
		}
		try {
			ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
			SuggestionDao dao = SuggestionDao.getInstance(getContext());
			// Declared outside the try so the finally block can close it even when the query
			// throws.
			Cursor locationsCursor = null;
			try {
				locationsCursor = Subject.querySubjectTranslations(dao);
				// Loaded once. Its id is the fallback id for every subject, and it is appended
				// last as its own marker.
				Poi featured = Poi.loadFeatured(dao);
				while (locationsCursor != null && locationsCursor.moveToNext()) {
					int bdId = locationsCursor.getInt(locationsCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
					boolean showOnMap = locationsCursor.getInt(locationsCursor.getColumnIndex("ZSHOW_ON_MAP")) == 1;
					if (!showOnMap) {
						continue;
					}
					int colorCode = CommonUtils.parseColorOr(locationsCursor.getString(locationsCursor.getColumnIndex("ZA_MAINCOLOR")), 0);
					String markerText = locationsCursor.getString(locationsCursor.getColumnIndex("ZSYMBOL"));
					BitmapDescriptor marker = getIcon(bdId, colorCode, markerText, "");
					// The favorites flag comes from SHOW_FAVORITE in the session; the id is the
					// selected POI's, else the featured one's, else -1.
					MapDao.addSubjectMarkers(bdId, markers, this.session.getBoolean("SHOW_FAVORITE", false), marker, (this.selectedPoi != null ? this.selectedPoi.id : (featured != null ? featured.id: -1)), dao);
				}
				if (featured != null) {
					markers.add(featured.toMarkerOptions(this.getIconFor(featured), false));
				}
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
			} finally {
				CommonUtils.closeCursor(locationsCursor);
			}
			return new Object[] { markers, null };
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	@Override
	protected final void onDataLoaded(Object[] dataArray) {
		// Without a cluster manager nothing is shown and cameraPlaced stays false.
		if (isActivityGone() || dataArray == null || this.clusterManager == null) {
			return;
		}
		ArrayList<MarkerOptions> markers = (ArrayList<MarkerOptions>)dataArray[0];
		ArrayList<MapMarkerItem> items = new ArrayList<MapMarkerItem>();
		for (MarkerOptions m : markers) {
			items.add(new MapMarkerItem(m));
		}
		// Items are replaced on every load; the camera logic below runs once.
		this.clusterManager.setItems(items);
		if (this.cameraPlaced) {
			return;
		}
		this.cameraPlaced = true;
		Context ctx = getContext();
		// The selected POI wins only if isInBounds.
		if (this.selectedPoi != null && this.selectedPoi.isInBounds()) {
			((com.velbevik.map.google.GoogleMtripMap)this.map).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.selectedPoi.getLatitude(), this.selectedPoi.getLongitude()), 17));
			return;
		}
		AppSettings2.getInstance(ctx);
		if (this.session.getBooleanFlag(AppSettings2.installKey(AppSettings2.appName)) || AppSettings.isResetGmap(ctx)) {
			BoundingBox bb = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(getContext()));
			if (bb != null) {
				org.mapsforge.geo.GeoPoint gp = bb.getCenter();
				if (gp != null) {
					((com.velbevik.map.google.GoogleMtripMap)this.map).animateCamera(CameraUpdateFactory.newLatLngZoom(gp.asLatLng(), bb.minZoom));
					AppSettings2.getInstance(ctx);
					this.session.putBooleanPersistent(AppSettings2.installKey(AppSettings2.appName), false);
					AppSettings.setResetGmap(ctx, false);
				}
			}
			// After the flag branch no saved position is used, even when the bounds were missing.
			return;
		}
		// show preference position if any
		float lat = AppSettings.getLatitude(this.prefKey, ctx);
		float lon = AppSettings.getLongitude(this.prefKey, ctx);
		int zoom = AppSettings.getZoom(this.prefKey, ctx);
		// Passes unless both lat and lon are -1; zoom must not be -1, and the point must lie
		// inside the map data if there is any. Example: lat -1 with lon 5 passes, lat -1 with lon
		// -1 fails.
		if ((lon != lat || lat != -1) && zoom != -1 && (getMapData() == null || getMapData().contains(lat, lon))) {
			((com.velbevik.map.google.GoogleMtripMap)this.map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		}
		else if (!hasSavedPosition()) {
			BoundingBox bb = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(getContext()));
			if (bb != null) {
				org.mapsforge.geo.GeoPoint gp = bb.getCenter();
				if (gp != null) {
					((com.velbevik.map.google.GoogleMtripMap)this.map).animateCamera(CameraUpdateFactory.newLatLngZoom(gp.asLatLng(), bb.minZoom));
				}
			}
		}
	}

	@Override
	protected final void onLoadStarted() {
		// Clears the GoogleMap before a reload; cluster items are set again in onDataLoaded.
		if(this.map != null) {
			((com.velbevik.map.google.GoogleMtripMap)this.map).map.clear();
		}
	}

	@Override
	public final int getLayoutId() {
		return R.layout.map_view_google_with_gps_and_balloon;
	}

	@Override
	public final String getLogTag() {
		return "Map-G-Map";
	}
}
