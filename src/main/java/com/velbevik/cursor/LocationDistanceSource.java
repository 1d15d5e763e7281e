/*
 * Serves Poi cursors for a stored location. For the distance key it uses the visit query with the
 * location, but only when a location exists and permission is granted. The two date keys, with
 * both dates set, build a sorted in-memory cursor in DistanceDateSource's column layout. Anything
 * else uses the visit query without a location. Errors are logged and give null.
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
import com.velbevik.util.DateUtil;
import com.velbevik.view.sort.PoiComparator;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public final class LocationDistanceSource implements CursorSource {
	private Location location;

	public LocationDistanceSource(Location location) {
		this.location = location;
	}

	@Override
	public final Cursor queryCursor(int tripPk, int someNumber, TripMeta tripMeta, int sortingOrder, String sortKey,
			Date fromDate, Date toDate, String countryCodes, int someprimaryKey2, int skip, String languageCode, boolean weAct,
			boolean sunny, Object object, ArrayList<Integer> shareIds, DatabaseAccess databaseAccess) {
		try {
			if ("distance".equalsIgnoreCase(sortKey)) {
				// Needs both a location and permission to pass true and a point; if either is
				// missing it falls to queryDefault.
				return location == null || !CommonUtils.hasLocationPermission(databaseAccess.context)
						? queryDefault(countryCodes, sortKey, databaseAccess, languageCode)
						: Poi.queryPoisBetweenVisits(
								databaseAccess, countryCodes, sortKey, true, new GeoPoint(location));
			}
			// Unlike DistanceDateSource, a date key with a missing date gets no empty cursor but
			// falls through to queryDefault.
			if (("ac_date".equalsIgnoreCase(sortKey) || "trip_dates".equalsIgnoreCase(sortKey))
					&& fromDate != null && toDate != null) {
				ArrayList<Poi> data = loadDateRows(someNumber, sortKey, fromDate, toDate, countryCodes, sunny, databaseAccess);
				MatrixCursor cursor = DistanceDateSource.createColumnsCursor();
				for (Poi pr : data) {
					cursor.addRow(pr.getValues());
				}
				return cursor;
			}
			return queryDefault(countryCodes, sortKey, databaseAccess, languageCode);
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * The visit query in its non-located form: false and a null point.
	 */
	private static Cursor queryDefault(final String countryCodes, final String sortKey, final DatabaseAccess databaseAccess,final String languageCode) {
		return Poi.queryPoisBetweenVisits(databaseAccess, countryCodes, sortKey, false, null);
	}

	/**
	 * Returns the filtered, sorted rows, never null; a failure clears the list, so the caller gets
	 * all rows or none.
	 */
	private ArrayList<Poi> loadDateRows(int typeId, String sortKey, Date fromDate, Date toDate, String countryCodes,
	                                            boolean sunny, DatabaseAccess db) {
		final ArrayList<Poi> records = new ArrayList<>();
		if (fromDate != null && toDate != null) {
			Cursor cursor = null;
			try {
				cursor = Poi.queryScheduledPois(countryCodes, typeId, sortKey, fromDate, toDate, location, sunny, db);
				final boolean connected = MapManager.obtain(db.context).connected;
				final double days = DateUtil.signedDaysBetween(fromDate.getTime(), toDate.getTime());
				while (cursor != null && cursor.moveToNext()) {
					final Poi record = Poi.createFromCursor(days, fromDate, toDate, connected, cursor, sunny, db);
					// Rows lacking a first open date are left out.
					if (record.firstOpenDate != null) {
						records.add(record);
					}
				}
				Collections.sort(records, new PoiComparator());
			} catch (final Exception exception) {
				ExceptionReporter.logException(exception, false);
				records.clear();
			} finally {
				CommonUtils.closeCursor(cursor);
			}
		}
		return records;
	}
}
