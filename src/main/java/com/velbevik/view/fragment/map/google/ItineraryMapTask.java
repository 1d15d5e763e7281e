/*
 * Loads the voyage's destinations and turns them into day-numbered markers, route polylines and
 * one label per destination, returned as {markers, polylines, labels}. Each row's geopoint is
 * parsed, validated and appended to the current route; where consecutive points cross the
 * antimeridian or longitude 0, the route is cut at the crossing into separate polylines. Each
 * marker's snippet is its row id, the same key used in the labels map, so a marker can be matched
 * to its label.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.poi.LocatedLabel;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.map.advice.CruiseItineraryMapFragment;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItineraryMapTask extends CruiseMapFragment {

	@Override
	protected Object[] loadInBackground() {
		if (isActivityGone())
			return null;

		final ArrayList<MarkerOptions> markers;
		final ArrayList<PolylineOptions> polylines;
		final HashMap<Integer, LocatedLabel> labels;
		final Context ctx;
		final SimpleDateFormat hourFormat, timeFormat;

		try {
			// A fresh lookup for each load, so labels from an earlier load are not left behind; it is
			// filled by tripId below.
			labels = new HashMap<>();
			markers   = new ArrayList<>();
			polylines = new ArrayList<>();

			ctx         = getContext();
			timeFormat  = IsoDateFormats.newTime24Format();
			hourFormat  = LocalDateFormats.hourMinuteFormat(ctx);
		} catch (Exception e) {
			// A setup failure returns null at once, before any row is read.
			ExceptionReporter.logException(e, false);
			return null;
		}

		// Try-with-resources closes the cursor on every exit and accepts a null cursor.
		try (final Cursor dayStepCursor = TripDataHelper.queryDestinations(SuggestionDao.getInstance(getContext()))) {

			List<LatLng> list = new ArrayList<>();
            DateFormat sdf = LocalDateFormats.monthDayFormat(ctx);
            if (dayStepCursor != null) {
                // Rewinds before the first row so the loop sees every row even if the cursor was
                // moved earlier.
                dayStepCursor.moveToPosition(-1);
            }
            Typeface map_marker_typeface = Typefaces.defaultFont();
            // Previous accepted point, compared with each new one to detect a crossing; null only
            // before the first valid row.
            LatLng lastLatLng = null;
			while (dayStepCursor != null && dayStepCursor.moveToNext()) {
				String geopoint = dayStepCursor.getString(dayStepCursor.getColumnIndex("ZDESTINATION_GEOPOINT"));
				if (TextUtils2.isBlank(geopoint))
					continue;

				// The geopoint must be exactly "lat;lon": "17.5;-149.5" gives lat 17.5, lon
				// -149.5. Any other shape, an unparsable number or an invalid coordinate skips the
				// row, which then gets no marker or label.
				String[] coordinate = geopoint.split(";");
				if ( 2 != coordinate.length)
					continue;
				double lat, lon;
				try {
					lat = Double.parseDouble(coordinate[0]);
					lon = Double.parseDouble(coordinate[1]);
				} catch (NumberFormatException e) {
					continue;
				}

				if (!CoordinateValidator.isValidCoordinate(lat, lon))
					continue;

	            LatLng location = new LatLng(lat, lon);
	            // split the route into separate polylines where it crosses the antimeridian
	            do {
	            	// The single-pass block lets break skip the split check for the first point.
	            	if (lastLatLng == null)
	            		break;

	            	// Longitudes map into 0..360: -170 becomes 190, 170 stays 170. Exactly ±180
	            	// maps to 180 and matches neither branch, so it never causes a split.
	            	double newLngData = (lon + 360) % 360;
	            	double oldLngData = (lastLatLng.longitude + 360) % 360;

	            	// West-to-east move. d is the gap measured through longitude 0: from -170 to
	            	// 170 it is 360 - 20 = 340, so the cut falls at -180; with latitudes 10 and
	            	// 20, ss = 10 / -20 = -0.5 and minLat = 15. From -10 to 10, d is 20, so the
	            	// cut is at longitude 0 by linear interpolation. The current list ends at the
	            	// cut point and a new one starts there on the other side.
	            	if (oldLngData > 180 && newLngData < 180) {
	            		double off = 180 - lon;
	            		double ss = (lat - lastLatLng.latitude) / (-180 - off - lastLatLng.longitude);
	            		double minLat = ss * (-180 ) + (lastLatLng.latitude - ss * lastLatLng.longitude);
	            		int v = -180;
	            		double d = 360 - Math.abs(oldLngData - newLngData);
	            		if (d < 180 ) {
	            			v = 0;
	            			minLat = lastLatLng.latitude + (lat - lastLatLng.latitude) * -lastLatLng.longitude / (lon - lastLatLng.longitude);
	            		}
		            	list.add(new LatLng(minLat, v ));
						polylines.add( buildPolyline(list, getResources()) );

	            		list.clear();
		            	list.add(new LatLng(minLat, -v));
		            } else if (oldLngData < 180 && newLngData > 180) {
	            		// Mirrored east-to-west move: from 170 to -170, ss = (lat - lastLat) / 20,
	            		// the line ends at longitude 180 and the next starts at -180; with
	            		// latitudes 10 and 20 the cut is at 15.
	            		double off = 180 - lon;
	            		double ss = (lat - lastLatLng.latitude) / (360 + lon - lastLatLng.longitude);
	            		double minLat = ss * 180 + (lastLatLng.latitude - ss * lastLatLng.longitude);
	            		int v = 180;
	            		double d = 360 - Math.abs(oldLngData - newLngData);
	            		if (d < 180 ) {
	            			v = 0;
	            			minLat = lastLatLng.latitude + (lat - lastLatLng.latitude) * -lastLatLng.longitude / (lon - lastLatLng.longitude);
	            		}
		            	list.add(new LatLng(minLat, v));
						polylines.add( buildPolyline(list, getResources()) );
	            		list.clear();
		            	list.add(new LatLng(minLat, -v));
		            }
	            } while (false);
				list.add(location);
				lastLatLng = location;
				// Organized trips without a cruise id number markers by destination day; otherwise
				// the plain day column is used.
				int cruiseId    = dayStepCursor.getInt(dayStepCursor.getColumnIndex("ZDS_CRUISEID"));
				int dayNum;
				if (cruiseId <= 0 && Voyage.isOrganizedTrip(DatabaseAccess.getString(dayStepCursor, "ZVOYAGE_ZTRAVELTYPE"))) 
					dayNum = dayStepCursor.getInt(dayStepCursor.getColumnIndex("ZDS_ZDAYDESTINATION"));
				else 
					dayNum = dayStepCursor.getInt(dayStepCursor.getColumnIndex("ZDS_ZDAY"));

				int tripId    = dayStepCursor.getInt(dayStepCursor.getColumnIndex("_id"));
				// The snippet is the row id, the key under which the label is stored below.
				markers.add(new MarkerOptions().position(location).icon(createMarkerIcon(ctx, map_marker_typeface, dayNum)).snippet(String.valueOf(tripId)));

				long startDate = dayStepCursor.getLong(dayStepCursor.getColumnIndex("zdestinations_zstartdate"));

				long endDate   = dayStepCursor.getLong(dayStepCursor.getColumnIndex("ZDESTINATIONS_zenddate"));
				startDate = DateUtil.convertTimeZone(startDate, true);

				// The row's itinerary point gets its styled text replaced by the formatted
				// start-end range as plain text; a later row with the same id replaces the earlier
				// label.
				LocatedLabel label = CruiseItineraryMapFragment.buildItineraryPoint(tripId, dayNum, lat, lon,
	            		timeFormat,
						hourFormat, dayStepCursor, ctx);

	            final String fmtRange = VoyageItemsAdapter.formatRange(startDate, endDate, sdf, false, null);
	            label.styledText = CommonUtils.fromHtmlPlain(fmtRange);
				labels.put(tripId, label);
			}

			// Flushes the last run of points, which the split code only closes at crossings.
			if (list.size() > 0)
				polylines.add( buildPolyline(list, getResources()) );
		} catch (Exception e) {
			// Row-loop errors are logged and the partial markers, polylines and labels are still
			// returned; only a failure in logging itself returns null.
			try {
				ExceptionReporter.logException(e, false);
			} catch (Exception e2) {
				ExceptionReporter.logException(e2, false);
				return null;
			}
		}

		try {
			return new Object[] { markers,  polylines, labels};
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
			return null;
		}
	}

	@Override
	public String getLogTag() {
		return "Map-Travel-Iti";
	}
}
