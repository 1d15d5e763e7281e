/*
 * Returns the popular-Poi query for the number given at construction; of queryCursor's arguments
 * only the database affects the result.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;

import java.util.ArrayList;
import java.util.Date;

public final class IdCursorSource implements CursorSource {
	/**
	 * Passed unchanged as the second argument of Poi.queryPopularPois on every call.
	 */
	private final int limit;

	public IdCursorSource(int someId) {
		limit = someId;
	}

	@Override
	public final Cursor queryCursor(int tripPk, int typeId, TripMeta tripMeta, int sortingOrder, String sortKey, Date someDate,
			final Date someDate2, String countryCodes, int someprimaryKey2, int skip, String languageCode, boolean weAct,final  boolean sunny,
			Object object, ArrayList<Integer> shareIds, DatabaseAccess db) {
		return Poi.queryPopularPois(db, limit);
	}
}
