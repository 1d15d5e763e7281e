/*
 * Returns the distance-ordered Poi query for a type and country codes, measured from the stored
 * location and passed through CommonUtils.prepareCursor; errors are logged and give null.
 */
package com.velbevik.cursor;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Date;

public final class LocationCursorSource implements CursorSource {
	private Location location;

	public LocationCursorSource(Location location) {
		this.location = location;
	}

	@Override
	public final Cursor queryCursor(final int tripPk, final int typeId, final TripMeta tripMeta, final int sortingOrder, final String sortKey,
                                    final Date someDate, final Date someOtherDate, final String countryCodes, final int someNumber, final int someId,final String languageCode, final boolean weAct, final boolean sunny,
                                    final Object object, final ArrayList<Integer> shareIds,final DatabaseAccess databaseAccess) {
		try {
			// A null location is not rejected but passed on as a null GeoPoint, leaving the query
			// to handle a missing position.
			return CommonUtils.prepareCursor(Poi.queryPoisByDistance(typeId, location != null ? new GeoPoint(location) : null, countryCodes, databaseAccess));
		} catch (final Exception exception) {
			ExceptionReporter.logException(exception, false);
		}
		return null;
	}
}
