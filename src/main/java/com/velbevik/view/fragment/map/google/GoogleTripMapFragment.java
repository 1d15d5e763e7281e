/*
 * Shows the current trip's items for one day on a Google map as numbered markers with route lines.
 * loadInBackground reads the featured point and the current trip, queries that trip's items for
 * its day number, and builds marker and polyline options. onLoadStarted clears the map, and
 * onDataLoaded takes the array from loadInBackground, adds its markers and lines and fits the
 * camera to them. The route joins the markers in cursor order, or, when a stored file exists for
 * the trip and day, is read from that file. The featured point in selectedTrip is shared by the
 * background load and the info window adapter, which both give it its own look.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.cursor.ItemCursor;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.google.model.MapMarkerItem;
import com.velbevik.view.map.BaseTripMapActivity;
import com.tahiti.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class GoogleTripMapFragment extends AbstractGoogleMapFragment {

	/**
	 * Featured point set by loadInBackground; its id is matched against row ids and marker
	 * snippets to choose its icon and font, and it is null when nothing is featured or after
	 * onDestroy.
	 */
	private Poi selectedTrip;
	/**
	 * Bounds returned by MarkerBoundsHelper for the last non-empty marker set; once set,
	 * onStateChanged refits the camera to them instead of deferring to the superclass.
	 */
	private LatLngBounds.Builder boundsBuilder;
	/**
	 * True when the last non-empty load produced exactly one marker; passed with boundsBuilder to
	 * MarkerBoundsHelper.moveCameraToBounds.
	 */
	private boolean singleResult = false;

	@Override
	public int getLayoutId() {
		return R.layout.map_view_google;
	}

	/**
	 * Skipped until both the wrapper map and its inner GoogleMap exist. Inside a
	 * BaseTripMapActivity the bottom padding it reports is applied, so the map's controls and
	 * camera positioning leave that strip free.
	 */
	@Override
	public void onMapSetup() {
		if (map == null)
			return;
		GoogleMap map = ((GoogleMtripMap) this.map).map;
		if (map == null)
			return;

		if (getActivity() instanceof BaseTripMapActivity) {
			int bottomNavHeight = ((BaseTripMapActivity) getActivity()).getMapBottomPadding();
			map.setPadding(0, 0, 0, bottomNavHeight);
		}

		map.setInfoWindowAdapter(createInfoWindowAdapter());
		map.setOnMarkerClickListener(this);
	}

	/**
	 * Clearing the bounds makes a later onStateChanged fall back to the superclass.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		boundsBuilder = null;
		selectedTrip  = null;
	}

	@Override
	public boolean isTripMap() {
		return true;
	}

	@Override
	public void applyZoom(float zoom) {
		// not supported
	}

	@Override
	public void initLocation() {
		// not supported
	}

	@Override
	protected boolean onItemTap(MapMarkerItem item) {
		return true; // noop
	}

	/**
	 * Rather than tracking location, asks a map listener to reset the map; the activity is tried
	 * first, and the parent fragment only when the activity is not a listener.
	 */
	@Override
	public void initLocationListener() {
		if (getActivity() instanceof AbstractMapFragment.MapViewListener) {
			AbstractMapFragment.MapViewListener listener = (AbstractMapFragment.MapViewListener) getActivity();
			listener.onMapReset();
		} else if (getParentFragment() instanceof AbstractMapFragment.MapViewListener) {
			AbstractMapFragment.MapViewListener listener = (AbstractMapFragment.MapViewListener)getParentFragment();
			listener.onMapReset();
		}
	}

	/**
	 * The selected marker is cleared first, so an invalid location leaves no marker at all. A
	 * valid one gets a new marker built from radius, tint, colour and snippet, and the camera
	 * moves there keeping its zoom.
	 */
	@Override
	public void onLocationUpdated(Location location, String nameLabel, int tint, int markerColor, String snippet, boolean bbox, int radius, boolean overlay) {
		clearSelectedMarker();
		if (!GeoUtils.isValidLocation(location))
			return;
		final MarkerOptions markerOptions = createMarkerOptions(radius, location, tint, markerColor, snippet);
		currentMarker = ((GoogleMtripMap) map).addMarker(markerOptions);
		moveCamera(CameraUpdateFactory.newLatLng(
				new LatLng(location.getLatitude(), location.getLongitude())));
	}

	/**
	 * The cursor handed in is ignored; a fresh asynchronous load starts, and loadInBackground
	 * opens its own cursor.
	 */
	@Override
	public void onCursorLoaded(android.database.Cursor cursor) {
		loadDataAsync();
	}

	@Override
	public void onStateChanged(int previousState) {
		if (boundsBuilder == null) {
			super.onStateChanged(previousState);
		} else {
			MarkerBoundsHelper.moveCameraToBounds(singleResult, boundsBuilder, (GoogleMtripMap) map);
		}
	}

	@Override
	public void onAzimuthChanged(float azimuthDegrees) {}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean nightMode, boolean isUpdate, boolean toFirstItem, boolean centerOnly) {
		return null;
	}

	@Override
	public String getLogTag() {
		return "Map-G-Trip";
	}

	/**
	 * Hiding the balloon here means clearing the selected marker; MapClickListener calls this on
	 * every map tap.
	 */
	@Override
	protected void hideBalloon() {
		clearSelectedMarker();
	}

	/**
	 * Shows the info window before handing the click to the superclass, whose return value decides
	 * whether the map also runs its default click behaviour.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		return super.onMarkerClick(marker);
	}

	/**
	 * Supplies a whole custom window rather than contents inside the default frame; the view is
	 * inflated on first use and rebound afterwards, so each adapter keeps one window view.
	 */
	@Override
	protected GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
		return new GoogleMap.InfoWindowAdapter() {
			View infoWindow;

			@Override
			public View getInfoWindow(final Marker marker) {
				try {
					// Anchors the window at the bottom centre of the marker image.
					marker.setInfoWindowAnchor(0.5f, 1);
					// The snippet must hold at least four comma-separated fields: field 0 is
					// compared with the featured id and field 3 is parsed as an integer for the
					// balloon. A missing snippet, too few fields or a non-numeric value throws
					// into the catch below.
					final String[] args = marker.getSnippet().split(",");

					Context ctx = getContext();
					final Typeface labelFace;
					// The featured point's marker gets the subjects font; every other marker uses
					// the Title3 style.
					if (selectedTrip != null && selectedTrip.id > 0 && selectedTrip.id == Integer.valueOf(args[0]))
						labelFace = Typefaces.getMtripSubjectsFont(ctx);
					else
						labelFace = Typefaces.loadStyledFont(R.style.Title3, ctx);

					if (infoWindow == null) {
						infoWindow = MarkerBalloonFactory.inflateMarkerViewScaled(Integer.valueOf(args[3]), marker.getTitle(), ctx, labelFace, R.layout.marker_big_layout, 0);
					} else {
						infoWindow = MarkerBalloonFactory.bindMarkerView(Integer.valueOf(args[3]), marker.getTitle(), labelFace, infoWindow, 0);
					}
					return infoWindow;
				} catch (Exception e) {
					// Returning null lets the map fall back to getInfoContents, which also returns
					// null, so the default window is shown.
					return null;
				}
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		};
	}

	/**
	 * Radius is ignored; the icon is the big marker drawable for the given colour and label,
	 * turned into a bitmap.
	 */
	@Override
	protected Bitmap createIcon(final int radius, final int markerColor, final String label) {
		return toBitmap(MarkerBalloonFactory.createBigMarkerDrawable(markerColor, label, getContext()));
	}

	/**
	 * Returns {markers, polylines} as option lists not yet on the map, or null if the activity is
	 * gone, logging an error fails or closing the cursor fails. Other exceptions are logged and
	 * whatever was collected so far is still returned.
	 */
	@Override
	protected Object[] loadInBackground() {
		if (isActivityGone())
			return null;

		Exception error;
		final ArrayList<MarkerOptions> markers = new ArrayList<>();
		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		Cursor cursor = null;
		BitmapDescriptor bmpSelected = null;
		// Default route line, translucent red (alpha 100 of 255) and 5 px wide; it gathers marker
		// positions when no stored file exists and is added to the result even when empty.
		PolylineOptions polylineOpts = new PolylineOptions();
		polylineOpts.color(Color.argb(100, 255, 0, 0));
		polylineOpts.width(5f);
		polylineOpts.visible(true);

		try {
			SuggestionDao dao = SuggestionDao.getInstance(getContext());
			this.selectedTrip = Poi.loadFeatured(dao);
			final Context ctx = getContext();

			// The featured icon is drawn once and reused for its row, labelled with the point's
			// symbol, with 20 scaled to pixels via the display metrics.
			if (selectedTrip!= null) {
				Bitmap bitmap = GeoUtils.drawLabel(MarkerBalloonFactory.createItineraryMarkerDrawable(ctx),
						selectedTrip.symbol,
						(int) CommonUtils.toPixels(20, getResources().getDisplayMetrics()),
						Typefaces.getMtripSubjectsFont(ctx));
				bmpSelected = BitmapDescriptorFactory.fromBitmap(bitmap);
			}
			Trip trip = Trip.fetchCurrent(dao);
			// Selects the current trip's items for its dayNumber; the other filters are passed as
			// null, -1 or false.
			cursor = new ItemCursor().queryCursor(0, -1, null, trip.pk, null, null, null, null, trip.dayNumber, -1, null, false, false, null, null, dao);

			StoragePaths mStoragePaths = StoragePaths.getInstance(ctx);
			String appName = AppSettings2.getInstance(ctx).appName;
			// A stored file for this trip and day replaces straight lines between markers with the
			// lines read from it.
			String kmlPath = mStoragePaths.suggestedKmlPath(appName, trip.shareId, trip.dayNumber);
			File f = new File(kmlPath);
			boolean hasKml = f.exists();

			while (cursor != null && cursor.moveToNext()) {
				double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
				double lng = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));

				// Skipped rows still count in the position numbering below.
				if (!CoordinateValidator.isValidCoordinate(lat, lng))
					continue;

				// Numbers follow cursor position, not markers added: if the third row is skipped,
				// the next marker is still labelled 4.
				final String index = ViewUtils.formatNumber(cursor.getPosition()+1, ctx);
				final int tripId    = cursor.getInt(cursor.getColumnIndex("_id"));
				final BitmapDescriptor mapMarker;
				final String label;

				// The featured row reuses the prebuilt icon and shows its symbol; any other row
				// gets a fresh icon with its number.
				if (selectedTrip != null && selectedTrip.id > 0 && selectedTrip.id == tripId) {
					mapMarker = bmpSelected;
					label = selectedTrip.symbol;
				} else {
					label = index;
					Bitmap bitmap = GeoUtils.drawLabel(MarkerBalloonFactory.createItineraryMarkerDrawable(ctx),
							label,
							(int) CommonUtils.toPixels(20, getResources().getDisplayMetrics()));
					mapMarker = BitmapDescriptorFactory.fromBitmap(bitmap);
				}
				// The title carries the label that the info window shows.
				MarkerOptions marker =
						MapDao.buildMarker(cursor, mapMarker).title(label);
				markers.add(marker);

				if (!hasKml) {
					polylineOpts.add(marker.getPosition());
				}
			}
			// Added before the file's lines, so the default line always comes first.
			polylines.add(polylineOpts);
			if (hasKml) {
				// Each entry with a non-blank field c becomes its own red line. The field splits
				// on spaces into points and each point on commas, first value as longitude and
				// second as latitude: "-149.5,17.5" gives LatLng(17.5, -149.5). A single-point
				// entry still adds an empty line; a non-numeric value throws to the outer catch.
				try (FileInputStream in = new FileInputStream(new File(kmlPath))) {
					com.b.a.b.a_2 kml = com.b.a.b.a_2.a(in);
					List<com.b.a.b.b_2> list = kml.a;
					for (com.b.a.b.b_2 placemark : list) {
						String coordinate = placemark.c;
						if (TextUtils2.isBlank(coordinate))
							continue;
						polylineOpts = new PolylineOptions();
						polylineOpts.color(Color.argb(100, 255, 0, 0));
						polylineOpts.width(5f);
						polylineOpts.visible(true);
						String[] pointList = coordinate.split(" ");
						if (pointList != null && pointList.length > 1)
							for (String p : pointList) {
								String[] coordinate1 = p.split(",");
								if (coordinate1 != null && coordinate1.length > 1)
									polylineOpts.add(new LatLng(Double.valueOf(coordinate1[1]), Double.valueOf(coordinate1[0])));
							}
						polylines.add(polylineOpts);
					}
				} catch (FileNotFoundException e) {
					// A missing file is only logged; the default line already in the list is still
					// returned.
					ExceptionReporter.logException(e, false);
				}
			}
		} catch (Exception e) {
			try {
				ExceptionReporter.logException(e, false);
			} catch (Exception e2) {
				error = e2;
				ExceptionReporter.logException(error, false);
				return null;
			}
		} finally {
			// Closes the cursor whether or not building succeeded; a failure while closing
			// discards the whole result.
			try {
				CommonUtils.closeCursor(cursor);
			} catch (Exception e) {
				error = e;
				ExceptionReporter.logException(error, false);
				return null;
			}
		}
		try {
			return new Object[]{markers,  polylines};
		} catch (Exception e) {
			error = e;
		}
		ExceptionReporter.logException(error, false);
		return null;
	}

	/**
	 * Removes every marker, line and overlay, so the next result replaces the previous one instead
	 * of piling onto it.
	 */
	@Override
	protected void onLoadStarted() {
		if (map == null)
			return;
		GoogleMap map = ((GoogleMtripMap) this.map).map;
        map.clear();
	}

	/**
	 * Index 0 holds markers and index 1 polylines, as loadInBackground builds them. Non-empty
	 * markers are added and framed, keeping the bounds for onStateChanged; with none, the camera
	 * animates to the map definition's centre at its minimum zoom, if defined. A failure is logged
	 * and the rest of the drawing skipped.
	 */
	@Override
	protected void onDataLoaded(Object[] result) {
		if (isActivityGone() || result == null || map == null)
			return;
		try {
			ArrayList<MarkerOptions> markers = (ArrayList<MarkerOptions>) result[0];
			if (!markers.isEmpty()) {
				singleResult = markers.size() == 1;
				boundsBuilder = MarkerBoundsHelper.addMarkersAndFit(markers, (GoogleMtripMap) map);
			} else {
				BoundingBox bbox = ((GoogleMtripMap) map).mapDef;
				if (bbox != null) {
					org.mapsforge.geo.GeoPoint center = bbox.getCenter();
					if (center != null) {
						((GoogleMtripMap) map).animateCamera(CameraUpdateFactory.newLatLngZoom(center.asLatLng(), bbox.minZoom));
					}
				}
			}
			ArrayList<PolylineOptions> polylineList = (ArrayList<PolylineOptions>) result[1];
			for (PolylineOptions polylineOptions : polylineList) {
				((GoogleMtripMap) map).addPolyline(polylineOptions);
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

}
