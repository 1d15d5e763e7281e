/*
 * Shows the current trip day's items as numbered markers joined by a route line, plus the subject
 * markers of the journal whose id is stored in preferences. prepareData reads that id with the
 * journal's name and rank, which loadInBackground uses to build a cached subject icon.
 * loadInBackground returns item markers, the polyline and subject markers as a three-slot array.
 * onDataLoaded places the items directly, hands subject markers to the cluster manager and adds
 * the line. Tapping a clustered item forwards the id in its snippet's first field to a
 * MapViewListener, and every camera move or center change reloads the whole set.
 */
package com.velbevik.view.fragment.map.google;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.cursor.ItemCursor;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripMeta;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapViewListener;
import com.velbevik.view.fragment.map.google.model.MapMarkerItem;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Map fragment for Browser screen
 */
public class MapBrowserFragment extends AbstractGoogleMapFragment {

	/**
	 * Subject marker icons, cached by journal id.
	 */
	private SparseArray<BitmapDescriptor> journalIconCache = new SparseArray<BitmapDescriptor>();

	/**
	 * Rank from the journal's TripMeta, passed to createMarkerDrawable when the subject icon is
	 * built.
	 */
	protected int						markerIconRes;
	/**
	 * Subtitle from the journal's TripMeta, used as the label on the subject marker icon.
	 */
	private String					journalName;
	/**
	 * Read from preferences under the argument key. prepareData stops the load when it is zero or
	 * negative. It is also the key into journalIconCache.
	 */
	protected int						journalId;
	protected AddRemoveButtonTextView	addRemoveButton;


	@Override
	protected void onLoadStarted() {
		// clear map before loading the markers
		if (map != null) {
			((GoogleMtripMap) map).map.clear();
		}
	}


	@Override
	public void onLoadFinished() {
		super.onLoadFinished();
		if (map == null) {
			return;
		}

		final GoogleMap m = ((GoogleMtripMap) map).map;
		if (m == null) {
			return;
		}

		m.setInfoWindowAdapter(createInfoWindowAdapter());
	}


	@Override
	public void restoreMapPosition() {
		if (map == null) {
			return;
		}
		if (((GoogleMtripMap) map).map == null) {
			return;
		}
		// Positions are stored per destination name, so each destination restores its own last
		// view; every missing value falls back to the matching field of the current camera
		// position.
		if (hasSavedPosition()) {
			AppSettings2.load(getContext());
			String key = AppSettings2.getDestinationName(getContext());
			org.mapsforge.core.model.MapPosition mapPosition = ((GoogleMtripMap) map).getMapPosition();
			if (mapPosition != null) {
				// saved values, falling back to the current position
				float latitude = session.getFloat(latitudeKey(key), (float) mapPosition.geoPoint.getLatitude());
				float longitude = session.getFloat(longitudeKey(key), (float) mapPosition.geoPoint.getLongitude());
				int zoom = session.getInt(zoomKey(key), mapPosition.zoomLevel);
				((GoogleMtripMap) map).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		SparseArray<BitmapDescriptor> cache = journalIconCache;
		if (cache != null) {
			cache.clear();
			journalIconCache = null;
		}
		journalName = null;
		addRemoveButton = null;
	}


	@Override
	public void onLocationUpdated(Location location, String title, int rank, int iconId, String symbol, boolean animate,
			int subjectId, boolean openDetails) {
		clearSelectedMarker();
		// An invalid location only clears the selection; a valid one adds a fresh marker and pans
		// without changing zoom, since newLatLng keeps the current zoom level.
		if (GeoUtils.isValidLocation(location)) {
			currentMarker = ((GoogleMtripMap) map).addMarker(createMarkerOptions(subjectId, location, rank, iconId, symbol));
			moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
		}
	}


	@Override
	public boolean prepareData() {
		// Zero, the default when the key is missing, stops the load just like a negative id.
		journalId = session.getInt(findHost().getCurrentSubjectKey(), 0);
		if (journalId <= 0) {
			return false;
		}
		TripMeta meta = Subject.loadSubjectInfo(SuggestionDao.getInstance(getContext()), journalId);
		journalName = meta.subtitle;
		markerIconRes = meta.rank;
		return true;
	}


	@Override
	protected void onDataLoaded(Object[] data) {
		if (isActivityGone()) {
			return;
		}

		if (data == null) {
			return;
		}

		if (map == null) {
			return;
		}

		try {
			@SuppressWarnings("unchecked")
			final ArrayList<MarkerOptions> subjectMarkers = (ArrayList<MarkerOptions>) data[2];

			ArrayList<MapMarkerItem> list = new ArrayList<MapMarkerItem>();
			for (MarkerOptions op : subjectMarkers) {
				list.add(new MapMarkerItem(op));
			}
			clusterManager.setItems(list);

			// add the item markers and fit the camera to them
			MarkerBoundsHelper.addMarkersAndFit((List<MarkerOptions>) data[0], (GoogleMtripMap) map);

			// add polyline
			final PolylineOptions flightPath = (PolylineOptions) data[1];
			((GoogleMtripMap) map).addPolyline(flightPath);
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}


	@Override
	protected Bitmap createIcon(int rank, int resId, String text) {
		return toBitmap(MarkerBalloonFactory.createBigMarkerDrawable(resId, text, getContext()));
	}


	@Override
	protected boolean onItemTap(MapMarkerItem item) {
		// Only the first snippet field is read, as an id; a blank snippet or an id of zero or less
		// returns true without notifying anyone.
		boolean blank = TextUtils2.isBlank(item.snippet);
		int subjectId = -1;
		if (!blank) {
			String[] snippet = item.snippet.split(",");
			if (snippet.length > 0) {
				final String txt = snippet[0];
				if (!TextUtils2.isBlank(txt)) {
					subjectId = Integer.valueOf(txt);
				}
			}
		}

		if (subjectId <= 0) {
			return true;
		}

		// The activity takes precedence; the parent fragment is notified only when the activity is
		// not a MapViewListener.
		if (getActivity() instanceof MapViewListener) {
			((MapViewListener) getActivity()).onZoomChanged(subjectId);
		} else {
			if (getParentFragment() instanceof MapViewListener) {
				((MapViewListener) getParentFragment()).onZoomChanged(subjectId);
			}
		}
		return false;
	}


	@Override
	protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
		return new GoogleMap.InfoWindowAdapter() {
			View	infoView;


			@Override
			public View getInfoWindow(Marker marker) {

				try {
					// Field 3 is the color int and field 4 the symbol, as written in
					// loadInBackground; the single view is inflated on the first call and rebound
					// later, and any failure returns null so the default window is used.
					marker.setInfoWindowAnchor(0.5f, 1.0f);

					final String[] snippet = marker.getSnippet().split(",");

					if (infoView == null) {
						infoView = MarkerBalloonFactory.inflateMarkerViewScaled(Integer.valueOf(snippet[3]),
								snippet[4], getContext(), null, R.layout.marker_big_layout, 0.0f);
					} else {
						infoView = MarkerBalloonFactory.bindMarkerView(Integer.valueOf(snippet[3]), snippet[4], null,
								infoView, 0.0f);
					}

					return infoView;
				} catch (Exception ex) {
					return null;
				}
			}


			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		};
	}


	@Override
	public MapLoadTask createRedrawTask(BoundingBox bb, boolean recentlyViewed, boolean userComments,
			boolean updateRadius,
			boolean forceLoad) {
		return null;
	}


	@Override
	protected Object[] loadInBackground() {
		if (isActivityGone()) {
			return null;
		}

		final ArrayList<MarkerOptions> poiMarkers = new ArrayList<MarkerOptions>();
		final PolylineOptions flightPath = new PolylineOptions();
		final ArrayList<MarkerOptions> subjectMarkers = new ArrayList<MarkerOptions>();
		// Semi-transparent red, 5 px wide, joining the item points in cursor order.
		flightPath.color(Color.argb(100, 255, 0, 0));
		flightPath.width(5f);
		flightPath.visible(true);
		try {
			Cursor cursor = null;
			try {
				// query the database
				final SuggestionDao dao = SuggestionDao.getInstance(getContext());

				Trip trip = Trip.getCurrent(dao);
				// The query is passed the current trip's pk and day number.
				cursor = new ItemCursor().queryCursor(0, -1, null, trip.pk, null, null, null, null, trip.dayNumber,
						-1, null, false, false, null, null, dao);

				// if validations are ok, create the marker
				while (cursor != null && cursor.moveToNext()) {
					// check the coordinates
					double latitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
					double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
					// Rows with invalid coordinates are skipped for both the markers and the route
					// line.
					if (!CoordinateValidator.isValidCoordinate(latitude, longitude)) {
						continue;
					}

					// The label comes from the cursor position, so skipped rows leave gaps: if row
					// 1 of rows 0 to 2 is invalid, the labels are 1 and 3.
					int rank = cursor.getPosition() + 1;
					int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
					String title = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
					int subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));

					final BitmapDescriptor iconBitmap = BitmapDescriptorFactory.fromBitmap(GeoUtils.drawLabel(
							MarkerBalloonFactory.createItineraryMarkerDrawable(getContext()), String.valueOf(rank),
							(int) CommonUtils.toPixels(20, getResources().getDisplayMetrics())));

					final LatLng point = new LatLng(latitude, longitude);
					// CREATING THE MARKER
					MarkerOptions m = new MarkerOptions().position(point).icon(iconBitmap)
							.snippet(String.valueOf(itemId) + "," + cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING")) + "," + subjectId + ","
									+ CommonUtils.parseColorOr(
									cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")),
									Color.TRANSPARENT)
									+ "," + cursor.getString(cursor.getColumnIndex("ZSYMBOL")))
							.title(title).infoWindowAnchor(0.5f, 1.0f);
					poiMarkers.add(m);

					flightPath.add(point);
				}

				// subject markers
				BitmapDescriptor markerIcon;
				// The subject icon is built once per journal id and reused on later reloads, which
				// run on every camera move.
				int idx = journalIconCache.indexOfKey(journalId);
				if (idx < 0) {
					markerIcon = BitmapDescriptorFactory.fromBitmap(
							toBitmap(MarkerBalloonFactory.createMarkerDrawable(markerIconRes, journalName, null, getContext())));
					journalIconCache.put(journalId, markerIcon);
				} else {
					markerIcon = journalIconCache.get(journalId);
				}
				// MapDao fills subjectMarkers for this journal, using the cached icon.
				MapDao.addSubjectMarkers(journalId, subjectMarkers, false, markerIcon, -1, dao);
			} catch (Exception ex) {
				ExceptionReporter.logException(ex, false);
			} finally {
				CommonUtils.closeCursor(cursor);
			}

			// Partial results are still returned when the inner block fails; null comes back only
			// when the activity is gone or the outer block fails.
			return new Object[] { poiMarkers, flightPath, subjectMarkers };
		} catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
		return null;

	}


	@Override
	public boolean isActive() {
		return false;
	}


	@Override
	public int getLayoutId() {
		return R.layout.map_view_google;
	}


	@Override
	public String getLogTag() {
		return "Map-G-Browser";
	}


	@Override
	public void applyZoom(float diff) {
	}


	@Override
	public void onMapStateChanged(boolean refresh, boolean moveEnded, boolean destinationChanged, boolean zoomChanged) {
		// reload the markers
		loadDataAsync();
	}


	@Override
	public void onMapCenterChanged(org.mapsforge.geo.GeoPoint center) {
		loadDataAsync();
	}


	@Override
	public void onAzimuthChanged(float newAzimuth) {
	}


	@Override
	public void initLocationListener() {
		// notify the listener that the map is reset
		if (getActivity() instanceof MapViewListener) {
			((MapViewListener) getActivity()).onMapReset();
		} else {
			if (getParentFragment() instanceof MapViewListener) {
				((MapViewListener) getParentFragment()).onMapReset();
			}
		}
		loadDataAsync();
	}
}
