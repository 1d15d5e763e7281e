/*
 * Returns the subject query for a type and sort key, with its boolean taken from the stored sort
 * direction for that pair; errors are logged and give null.
 */
package com.velbevik.cursor;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SortKeyQueries;
import com.velbevik.poi.TripMeta;
import com.velbevik.tools.ExceptionReporter;

import java.util.ArrayList;
import java.util.Date;

public final class FlaggedCursorSource implements CursorSource {
	@Override
	public final Cursor queryCursor(int tripPk, int typeId, TripMeta tripMeta, int sortingOrder, String sortKey, Date someDate,
			final Date someDate2, String countryCodes, int someprimaryKey2, int skip, String languageCode, boolean weAct,final  boolean sunny,
			Object object, ArrayList<Integer> shareIds, DatabaseAccess db) {
		try {
			// The flag is true only when getSortAscend returns exactly 1; any other value gives
			// false.
			return Poi.queryPoisBySubject(countryCodes, typeId, sortKey, SortKeyQueries.getSortAscend(
					typeId, sortKey, db) == 1, db);
		} catch (final Exception exception) {
			ExceptionReporter.logException(exception, false);
		}
		return null;
	}
}
