/*
 * Returns the tour Poi query for a type, country codes, sort key and the passed share id list; no
 * exception is caught here.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripMeta;

import java.util.ArrayList;
import java.util.Date;

public final class ListCursorSource implements CursorSource {
	@Override
	public final Cursor queryCursor(int tripPk, int typeId, TripMeta tripMeta, int sortingOrder, String sortKey, Date someDate,
			final Date someDate2, String countryCodes, int someprimaryKey2, int skip, String languageCode, boolean weAct,final  boolean sunny,
			Object object, ArrayList<Integer> shareIds, DatabaseAccess db) {
		return Poi.queryTourPois(typeId, countryCodes, shareIds, sortKey, db);
	}
}
