/*
 * Returns Poi rows around a stored GeoPoint, or null when there is no point or the mode is neither
 * 0 nor 1.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Date;

public final class SelectCursorSource implements CursorSource {
	private GeoPoint point;
	private int referenceId;
	private int mode;

	public SelectCursorSource(GeoPoint geoPoint, int someId, int someNumberParam3) {
		point = geoPoint;
		referenceId = someId;
		mode = someNumberParam3;
	}

	@Override
	public final Cursor queryCursor(int tripPk, int typeId, TripMeta tripMeta, int sortingOrder, String sortKey, Date someDate,
			final Date someDate2, String countryCodes, int someprimaryKey2, int skip, String languageCode, boolean weAct,final  boolean sunny,
			Object object, ArrayList<Integer> shareIds, DatabaseAccess db) {
		if (point == null) {
			return null;
		}
		// Mode 0 passes -1 as the reference id; mode 1 passes the id given at construction. No
		// exception is caught here.
		switch (mode) {
		case 0:
			return Poi.queryPoisAroundPoint(db, typeId, point, -1);
		case 1:
			return Poi.queryPoisAroundPoint(db, typeId, point, referenceId);
		default:
			return null;
		}
	}
}
