/*
 * Common contract for objects that return a Cursor of Poi rows from a DatabaseAccess; each
 * implementation reads only the trip, sort, date, country, paging and filter arguments it needs.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.TripMeta;

import java.util.ArrayList;
import java.util.Date;

public interface CursorSource {
	Cursor queryCursor(int tripPk, int typeId, TripMeta tripMeta, int sortingOrder, String sortKey, Date from, Date to,
			String countryCodes, int size, int skip, String languageCode, boolean weAct, boolean sunny,
			Object paid, @Deprecated ArrayList<Integer> multidayShareIds, DatabaseAccess databaseAccess);
}
