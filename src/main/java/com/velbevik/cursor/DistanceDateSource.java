/*
 * Chooses a Poi query from the sort key, the paging offset and whether a device location is known.
 * For the two date sort keys, it builds an in-memory cursor instead. buildDateRows reads scheduled
 * rows, keeps those with a first open date, sorts them and copies them into the column layout from
 * createColumnsCursor. LocationDistanceSource also uses that layout. Exceptions are logged, and
 * queryCursor then returns null.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.DateUtil;
import com.velbevik.view.sort.PoiComparator;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class DistanceDateSource implements CursorSource {
	/**
	 * Location given at construction; null means no fix and changes how the distance sort key is
	 * served.
	 */
	private Location location;

	public DistanceDateSource(Location location) {
		this.location = location;
	}

	@Override
	public final Cursor queryCursor(int tripPk, int typeId, TripMeta tripMeta, int sortingOrder, String sortKey, Date fromDate, Date toDate,
			String countryCodes, int someprimaryKey2, int skip, String languageCode, boolean weAct, boolean sunny, Object object, ArrayList<Integer> shareIds, DatabaseAccess db) {
		try {
			// A positive skip wins over every sort key and uses the nearby query with the stored
			// location, which may be null.
			if (skip > 0) {
				return Poi.queryNearbyPois(typeId, skip, countryCodes, sortKey, location, db);
			}
			if ("distance".equalsIgnoreCase(sortKey)) {
				boolean multiday = tripMeta != null && tripMeta.isMultiDay();
				// For distance: no location but permission granted gives the multi-day subject
				// query; no location and no permission gives the route query with the default sort
				// key; a known location sorts by distance from it.
				if (location == null && CommonUtils.hasLocationPermission(db.context)) {
					return Poi.queryPoisBySubject(countryCodes, typeId, sortKey, multiday, sunny, db);
				} else {
					return location == null
							? queryByRoute(TripHelper.getDefaultSortKey(), typeId, countryCodes, tripMeta, sunny, db)
							: Poi.querySubjects(
							typeId, sortKey, new GeoPoint(location), countryCodes, multiday, sunny, db);
				}
			}
			// Either date key reaches buildDateRows even when a date is null, and the caller then
			// gets an empty cursor.
			if ("ac_date".equalsIgnoreCase(sortKey) || "trip_dates".equalsIgnoreCase(sortKey)) {
				return buildDateRows(typeId, sortKey, fromDate, toDate, countryCodes, sunny, db);
			}
			// queryByRoute treats a null tripMeta as a single-day, non-tour trip.
			return queryByRoute(sortKey, typeId, countryCodes, tripMeta, sunny, db);
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Never returns null. If either date is null the cursor has no rows, and a failure is logged
	 * with the cursor still returned.
	 */
	private Cursor buildDateRows(int typeId, String sortKey, Date fromDate, Date toDate, String countryCodes,
	                                                    boolean sunny, DatabaseAccess db) {
		MatrixCursor cursor = createColumnsCursor();
		final ArrayList<Poi> records = new ArrayList<>();
		if (fromDate != null && toDate != null) {
			Cursor widgetCursor = null;
			try {
				widgetCursor = Poi.queryScheduledPois(countryCodes, typeId, sortKey, fromDate, toDate, location, sunny, db);
				final boolean connected = MapManager.obtain(db.context).connected;
				final double days = DateUtil.signedDaysBetween(fromDate.getTime(), toDate.getTime());
				while (widgetCursor != null && widgetCursor.moveToNext()) {
					final Poi record = Poi.createFromCursor(days, fromDate, toDate, connected, widgetCursor, sunny, db);
					// Rows without a first open date are dropped before sorting.
					if (record.firstOpenDate != null) {
						records.add(record);
					}
				}
				// Rows are sorted in memory with PoiComparator before copying, so cursor order
				// comes from the comparator, not the query.
				Collections.sort(records, new PoiComparator());
				for (Poi pr : records) {
					cursor.addRow(pr.getValues());
				}
			} catch (final Exception exception) {
				ExceptionReporter.logException(exception, false);
			} finally {
				CommonUtils.closeCursor(widgetCursor);
			}
		}
		return cursor;
	}

	/**
	 * A tour uses the plain Poi query, which takes no multi-day flag; any other trip uses the
	 * subject query with that flag.
	 */
	private static Cursor queryByRoute(String sortKey, int typeId, String countryCodes, TripMeta tripMeta,
	                            boolean sunny, DatabaseAccess databaseAccess) {
        return tripMeta != null && tripMeta.isTour() ? Poi.queryPois(countryCodes, typeId, sortKey, sunny, databaseAccess)
                                : Poi.queryPoisBySubject(countryCodes, typeId, sortKey,
						tripMeta != null && tripMeta.isMultiDay(), sunny, databaseAccess);
	}

	/**
	 * Builds an empty MatrixCursor with 22 named columns. Every row added must supply exactly 22
	 * values in this order, or MatrixCursor.addRow throws IllegalArgumentException.
	 */
	public static MatrixCursor createColumnsCursor() {
		return new MatrixCursor(new String[] { "_id", "ZA_ZNAME", "ZA_ZRATING", "ZA_ZPICTURE",
				"ZA_ZPRICERANGE", "ZCATEGORY_ZNAME", "ZA_ZDISTANCE", "ZA_ZUSEDINTRIP",
				"ZSUBJECT_ZIDMTRIP", "ZA_ZIDMTRIP", "ZA_ZFAVORITE", "ZCITYAREA_ZNAME",
				"ZA_ZMUNICIPALITY", "ZA_ZFEATURED", "ZSYMBOL", "ZSHOW_PICTURE", "ZA_HAS_YELP",
				"ZTYPE", "ZA_ZPICTURE_IDMTRIP", "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
				"ZA_MAINCOLOR", "ZCITY_ZSKU" });
	}
}
