/*
 * Loads one cruise's itinerary onto a Google map and shows a balloon for the chosen stop. onCreate
 * takes the cruise id from the arguments. loadInBackground walks the destinations cursor and keeps
 * rows of that cruise that have a valid "lat;lon" point. From them it returns day-numbered
 * markers, dashed polylines that are cut where the track changes longitude side, and labels keyed
 * by row id. onDataLoaded draws these, keeps the bounds builder for later camera refits and opens
 * the first stop's balloon. Each marker's snippet holds its row id, which taps use to find the
 * label in labelsById.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.LocatedLabel;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.map.advice.CruiseItineraryMapFragment;
import com.velbevik.view.fragment.map.google.model.MapMarkerItem;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.tahiti.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CruiseMapFragment extends AbstractGoogleMapFragment {
    /**
     * Every polyline repeats a 10-pixel gap followed by a 20-pixel dash; the gap comes first in
     * the list.
     */
    private static final PatternItem dashPattern = new Dash(20);
    private static final PatternItem gapPattern = new Gap(10);
    private static final List<PatternItem> dashGapPattern = Arrays.asList(gapPattern, dashPattern);

	/**
	 * Colors marker icons and the balloon; it stays 0 until setupComponents reads the main color
	 * resource.
	 */
	protected int primaryColor;
	/**
	 * Maps each row id to its label. onDataLoaded replaces it as a whole, and it is null after
	 * onDestroy.
	 */
	protected HashMap<Integer, LocatedLabel> labelsById = new HashMap<Integer, LocatedLabel>();
	/**
	 * Stays 0 when there are no arguments; loadInBackground then returns empty lists without
	 * querying.
	 */
	private int cruiseId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = this.getArguments();
		if (arguments != null) {
			this.cruiseId = arguments.getInt("ZDS_CRUISEID");
		}
	}

	@Override
	public final void setupComponents() {
		primaryColor = ContextCompat.getColor(getContext(), R.color.mainColor);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.labelsById != null) {
			this.labelsById.clear();
			this.labelsById = null;
		}
		// Once the builder is gone, onStateChanged returns early instead of moving the camera.
		this.boundsBuilder = null;
	}

	/**
	 * Filled by onDataLoaded from the added markers; onStateChanged refits the camera to it and
	 * passes singleMarker along.
	 */
	protected LatLngBounds.Builder boundsBuilder;
	protected boolean singleMarker;

	@Override
	public final void onStateChanged(int mapHeight) {
		if (this.boundsBuilder == null) {
			return;
		}
		MarkerBoundsHelper.moveCameraToBounds(this.singleMarker, this.boundsBuilder, (GoogleMtripMap) this.map);
	}

	@Override
	protected final void registerMapListener() {
		((GoogleMtripMap) map).loadMap(new MapReadyCallback(this));
    }

	@Override
	protected final boolean onItemTap(MapMarkerItem item) {
		// The snippet must be non-blank and is parsed as the integer row id. If no label exists
		// for that id, focusPoi receives null and ignores it.
		if(item != null && !TextUtils2.isBlank(item.snippet) && this.balloonLayout != null && this.labelsById != null
				&& !this.labelsById.isEmpty()) {
			focusPoi(this.labelsById.get(Integer.valueOf(item.snippet)));
		}
		return true;
	}
	
	// map marker click listener
	@Override
	public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
		LocatedLabel lb = this.labelsById.get(Integer.valueOf(marker.getSnippet()));
		if(lb == null) {
			return true;
		}
		focusPoi(lb);
		return true;
	}

	@Override
	protected Object[] loadInBackground() {
		if (isActivityGone()) {
			return null;
		}
		try {
			// Result slots are 0 for marker options, 1 for polylines and 2 for labels by id;
			// onDataLoaded reads them by these positions.
			HashMap<Integer, LocatedLabel> labels = new HashMap<Integer, LocatedLabel>();
			ArrayList<MarkerOptions> markerIconsList = new ArrayList<MarkerOptions>();
			ArrayList<PolylineOptions> polylineList = new ArrayList<PolylineOptions>();
			if (cruiseId <= 0) {
				return new Object[] { markerIconsList, polylineList, labels };
			}
			Context ctx = getContext();
			SimpleDateFormat isoDateFormat = IsoDateFormats.newTime24Format();
			SimpleDateFormat localTimeFormat = LocalDateFormats.hourMinuteFormat(ctx);
			// The cursor holds destinations of all cruises and is filtered row by row. An
			// exception inside this block is logged, and the lists built so far are still
			// returned.
			try (Cursor itineraryCursor = TripDataHelper.queryDestinations(SuggestionDao.getInstance(getContext()))) {
				LatLng lastPoint = null;
				List<LatLng> startingPointsList = new ArrayList<LatLng>();
				if (itineraryCursor != null) {
					// Rewinds to before the first row so the moveToNext loop sees every row.
					itineraryCursor.moveToPosition(-1);
				}
				Typeface typeface = Typefaces.defaultFont();

				while (itineraryCursor != null && itineraryCursor.moveToNext()) {
					int cruiseIdLocal = itineraryCursor.getInt(itineraryCursor.getColumnIndex("ZDS_CRUISEID"));
					if (cruiseId != cruiseIdLocal) {
						continue;
					}
					String geoPointString = itineraryCursor.getString(itineraryCursor.getColumnIndex("ZDESTINATION_GEOPOINT"));
					if (TextUtils2.isBlank(geoPointString))
						continue;
					// Expected form is "lat;lon"; any other count of parts or a non-numeric part
					// skips the row.
					String[] coords = geoPointString.split(";");
					if (coords.length != 2) {
						continue;
					}
					// check coordinate validity
					double lat, lon;
					try {
						lat = Double.parseDouble(coords[0]);
						lon = Double.parseDouble(coords[1]);
					} catch (NumberFormatException e) {
						continue;
					}
					if (!CoordinateValidator.isValidCoordinate(lat, lon)) {
						continue;
					}

					LatLng point = new LatLng(lat, lon);
					// lastPoint is set only for accepted rows, so skipped rows are bridged. Here
					// (x + 360) % 360 maps -170 to 190 and keeps 170 as 170. Values above 180
					// count as west and values below 180 as east; exactly 180 matches neither
					// branch, so no cut is made.
					if (lastPoint != null) {
						// split the line when consecutive points lie in different hemispheres
						double normalizedLastLng = (lastPoint.longitude + 360) % 360;
						double normalizedCurrentLng = (lon + 360) % 360;

						// previous point west, current point east
						if (normalizedLastLng > 180 && normalizedCurrentLng < 180) {
							double rawLngDiff = 360 - Math.abs(normalizedLastLng - normalizedCurrentLng);
							// A raw gap under 180 means the track crosses longitude 0, so the cut
							// is at 0; otherwise it is at -180. Example: last -10 (350) and
							// current 10 give a gap of 360 - 340 = 20, so the cut is at 0.
							int outEdge = rawLngDiff < 180 ? 0 : -180;
							// Latitude where the line meets the cut edge; at -180 the current point
							// is shifted 360 degrees west. Example: last (10, -170), current (20,
							// 170): slope = 10 / (-190 + 170) = -0.5, and the intersection is 10 +
							// (-0.5)(-180 + 170) = 15.
							double shiftedLon = outEdge == 0 ? lon : lon - 360;
							double slope = (lat - lastPoint.latitude) / (shiftedLon - lastPoint.longitude);
							double intersectionLat = slope * outEdge + (lastPoint.latitude - lastPoint.longitude * slope);

							// The point on the edge closes this polyline. The list then restarts
							// at the same latitude on the opposite edge (-outEdge), and the
							// current point is appended after it.
							startingPointsList.add(new LatLng(intersectionLat, outEdge));
							polylineList.add(buildPolyline(startingPointsList, getResources()));

							startingPointsList.clear();
							startingPointsList.add(new LatLng(intersectionLat, -outEdge));
						}
						// previous point east, current point west
						else if (normalizedLastLng < 180 && normalizedCurrentLng > 180) {
							double rawLngDiff = 360 - Math.abs(normalizedLastLng - normalizedCurrentLng);
							// Mirrors the case above, but shifts the current point 360 east.
							// Example: last (0, 170), current (10, -170): gap 340, edge 180,
							// shifted 190, slope 0.5, latitude 90 - 85 = 5. The segment ends at
							// (5, 180) and the next starts at (5, -180).
							int outEdge = rawLngDiff < 180 ? 0 : 180;
							double shiftedLon = outEdge == 0 ? lon : lon + 360;
							double slope = (lat - lastPoint.latitude) / (shiftedLon - lastPoint.longitude);
							double intersectionLat = slope * outEdge + (lastPoint.latitude - lastPoint.longitude * slope);

							startingPointsList.add(new LatLng(intersectionLat, outEdge));
							polylineList.add(buildPolyline(startingPointsList, getResources()));

							startingPointsList.clear();
							startingPointsList.add(new LatLng(intersectionLat, -outEdge));
						}
					}
					startingPointsList.add(point);
					int id = itineraryCursor.getInt(itineraryCursor.getColumnIndex("_id"));
					long startDate = itineraryCursor.getLong(itineraryCursor.getColumnIndex("zdestinations_zstartdate"));
					// The day number drawn on the marker comes from TripDataHelper, using the row
					// and its start date after time-zone conversion.
					int dayIndex = TripDataHelper.getDayIndex(itineraryCursor, DateUtil.convertTimeZone(startDate, true));
					// The row id travels as snippet text; onMarkerClick and onItemTap parse it
					// back to an integer.
					MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lon)).icon(createMarkerIcon(ctx, typeface, dayIndex)).snippet(String.valueOf(id));
					markerIconsList.add(marker);
					// A repeated id replaces the earlier label, while both markers stay in the
					// list.
					labels.put(id, CruiseItineraryMapFragment.buildItineraryPoint(id, dayIndex, lat, lon, isoDateFormat, localTimeFormat, itineraryCursor, ctx));
					lastPoint = point;
				}
				// Closes the last open segment; if no rows were accepted, no polyline is produced.
				if (startingPointsList.size() > 0) {
					polylineList.add(buildPolyline(startingPointsList, getResources()));
				}
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
			}
			return new Object[] { markerIconsList, polylineList, labels };
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	public static PolylineOptions buildPolyline(List<LatLng> startingPoints, Resources res) {
		int pxWidth = (int) CommonUtils.toPixels(3, res.getDisplayMetrics());
		return new PolylineOptions().addAll(startingPoints).width(pxWidth).color(Color.LTGRAY).pattern(dashGapPattern);
	}

	/**
	 * Draws the day number in primaryColor with the given typeface, then wraps the bitmap for
	 * MarkerOptions.
	 */
	protected final BitmapDescriptor createMarkerIcon(final Context ctx, final Typeface typeface, final int dayIndex) {
		return BitmapDescriptorFactory.fromBitmap(
			toBitmap(MarkerBalloonFactory.createMarkerDrawable(primaryColor,
					StringFormatter.format(ctx, "%d", dayIndex), typeface, ctx))
		);
	}

	@Override
	protected final void onDataLoaded(Object[] dataArray) {
		if (isActivityGone() || dataArray == null) {
			return;
		}
		try {
			ArrayList<MarkerOptions> markers = (ArrayList<MarkerOptions>)dataArray[0];
			// Replacing the labels means later taps see only the stops of this load.
			this.labelsById = (HashMap<Integer, LocatedLabel>) dataArray[2];
			// boundsBuilder is used in onStateChanged
			this.boundsBuilder = MarkerBoundsHelper.addMarkersAndFit(markers, (GoogleMtripMap) this.map);
			// Only exactly one marker counts as single; zero markers leave it false.
			this.singleMarker = markers != null && markers.size() == 1;
			ArrayList<PolylineOptions> lastStraightLine = (ArrayList<PolylineOptions>)dataArray[1];
			if (lastStraightLine != null) {
				// Polylines are added directly and are not part of the bounds used for the camera
				// fit.
				for (com.google.android.gms.maps.model.PolylineOptions polyline : lastStraightLine) {
					((com.velbevik.map.google.GoogleMtripMap) this.map).addPolyline(polyline);
				}
			}
			// Opens the first stop's balloon; onItemTap does this only when labels exist and the
			// balloon layout is present.
			if (markers != null && markers.size() > 0) {
				MarkerOptions firstItem = markers.get(0);
				if (firstItem != null) {
					onItemTap(new MapMarkerItem(firstItem));
				}
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	protected final void onLoadStarted() {
		// Clears all overlays before a reload so repeated loads do not stack markers and lines.
		if (this.map != null) {
			((GoogleMtripMap) this.map).map.clear();
		}
	}

	private void focusPoi(LocatedLabel poi) {
		if (this.balloonLayout == null) {
			return;
		}
		if (poi == null) {
			return;
		}

		// The map gets bottom padding from getBalloonPadding, so its camera and controls leave
		// room for the raised balloon.
		MarkerBalloonFactory.bindDepartureBalloon(poi, this.primaryColor, this.balloonLayout);
		ViewUtils.showWithSlideUp(this.balloonLayout);
		((GoogleMtripMap) this.map).map.setPadding(0, 0, 0, getBalloonPadding());
	}

	@Override
	public final void initLocationListener() {
		// Schedules a single reload one second later on a Handler tied to the calling thread's
		// looper.
		new Handler().postDelayed(new CruiseMapReloadRunnable(this), 1000);
	}

	@Override
	public final void onMapStateChanged(boolean topMarginChanged, boolean leftMarginChanged, boolean rightMarginChanged, boolean bottomMarginChanged) {
		// Any margin change, like a center move below, reloads the whole itinerary; the arguments
		// are ignored.
		loadDataAsync();
	}

	@Override
	public final void onMapCenterChanged(final org.mapsforge.geo.GeoPoint gp) {
		loadDataAsync();
	}

	@Override
	protected final boolean useClustering() {
		return false;
	}

	@Override
	public final MapLoadTask createRedrawTask(BoundingBox bbox, boolean force, boolean refresh2, boolean forceZoom, boolean bounds) {
		// There is no redraw task; reloads go through loadDataAsync.
		return null;
	}

	@Override
	public final boolean isMapInteractive() {
		return true;
	}

	@Override
	public final boolean shouldInterceptTouch(int action) {
		return true;
	}

	@Override
	public final int getLayoutId() {
		return R.layout.map_view_google_iti_cruise;
	}

	@Override
	public String getLogTag() {
		return "Map-Cruise-Iti";
	}
}
