/*
 * Picks a Poi query by a mode fixed at construction and a stored GeoPoint. Mode 0 gives the guide
 * query around the point and mode 2 the subject query in name order. Any other mode sorts by
 * distance from the point when one exists. Errors are logged and give null.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Date;

public final class LocationSortedSource implements CursorSource {
	private GeoPoint point;
	private final int mode;

	public LocationSortedSource(GeoPoint geoPoint, int someNumber) {
		point = geoPoint;
		mode = someNumber;
	}

	@Override
	public final Cursor queryCursor(int tripPk, int typeId, TripMeta tripMeta, int sortingOrder, String sortKey, Date someDate,
			final Date someDate2, String countryCodes, int someprimaryKey2, int skip, String languageCode, boolean weAct,final  boolean sunny,
			Object object, ArrayList<Integer> shareIds, DatabaseAccess db) {
		try {
			switch (mode) {
			case 0:
				return Poi.queryGuidePois(typeId, point, db);
			case 2:
				return Poi.queryPoisBySubject(countryCodes, typeId, "name", false, sunny, db);
			default:
				// For modes other than 0 and 2, a null point gives the name-ordered subject query
				// whether or not permission is held; only a non-null point sorts by distance.
				if (point == null && CommonUtils.hasLocationPermission(db.context)) {
					return Poi.queryPoisBySubject(countryCodes, typeId, "name", false, sunny, db);
				}
				return point == null
						? Poi.queryPoisBySubject(countryCodes, typeId, "name", false, sunny, db)
						: Poi.querySubjects(
								typeId, "distance", point, countryCodes, false, sunny, db);
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}
}
