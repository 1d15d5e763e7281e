/*
 * Copies data from a source database opened through DatabaseFacade into the store behind
 * SuggestionDao. copyRows and copyTrips read source rows and put each value, by its type, into a
 * shared ContentValues under the target column name. They then insert it, and copyTrips also
 * points each row at the local trip. applyRatings reads and writes through suggestionDao.
 */
package com.velbevik.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseFacade;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.UserRating;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

public final class DatabaseHelper {
	final ContentValues contentValues = new ContentValues();
	final SuggestionDao suggestionDao;
	DatabaseFacade databaseFacade;

	/**
	 * The path chooses the source database; suggestionDao is whatever SuggestionDao.getInstance
	 * returns for the context.
	 */
	DatabaseHelper(Context context, String databasePath) {
		databaseFacade = new DatabaseFacade(context, databasePath, 7);
		suggestionDao = SuggestionDao.getInstance(context);
	}

	/**
	 * Returns zsku from the first zguide row, or null when there is no row or the query fails.
	 */
	public final String getFirstSku() {
		Cursor cursor = null;
		try {
			cursor = databaseFacade.rawQuery("select zsku from zguide limit 1", null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(cursor);
		}
		return null;
	}

	public final void close() {
		if (databaseFacade != null) {
			databaseFacade.close();
		}
		databaseFacade = null;
	}

	public final int copyRows(String sourceTable, String targetTable, String selection, String[] columns,
			String[] targetColumns, String groupBy) {
		Cursor cursor = null;
		try {
			if (columns.length != targetColumns.length) {
				// The arrays must have equal length.
				return -1;
			}
			cursor = databaseFacade.query(sourceTable, selection, columns, groupBy, null, null);
			int rowCount = 0;
			while (cursor != null && cursor.moveToNext()) {
				try {
					contentValues.clear();
					for (int index = 0; index < columns.length; index++) {
						// Strips a table prefix and writes the result back into the caller's
						// array: "t.zname" becomes "zname", looked up as "ZNAME". Later rows find
						// no dot and reuse it.
						int separatorIndex = columns[index].lastIndexOf('.');
						if (separatorIndex != -1) {
							columns[index] = columns[index].substring(separatorIndex + 1);
						}
						int columnIndex = cursor.getColumnIndex(columns[index].toUpperCase());
						int valueType = cursor.getType(columnIndex);
						switch (valueType) {
						case Cursor.FIELD_TYPE_INTEGER:
							contentValues.put(targetColumns[index], cursor.getLong(columnIndex));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							contentValues.put(targetColumns[index], cursor.getDouble(columnIndex));
							break;
						case Cursor.FIELD_TYPE_STRING:
							contentValues.put(targetColumns[index], cursor.getString(columnIndex));
							break;
						// Null and blob values are not put, so those columns are left out of the
						// insert.
						default:
							break;
						}
					}
					suggestionDao.insertRecord(targetTable, contentValues);
					rowCount++;
				} catch (Throwable e) {
					ExceptionReporter.logException(e, false);
				}
			}
			return rowCount;
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			contentValues.clear();
		}
	}

	/**
	 * Only ratings above zero are saved, keyed by z_pk. Any exception gives false, and ratings
	 * saved before it stay saved.
	 */
	public final boolean applyRatings(String selection) {
		boolean completed = true;
		Cursor cursor = null;
		try {
			cursor = suggestionDao.queryWithGroup("ZPOI", new String[] { "ZUSERRATING", "z_pk" }, selection, null, null);
			while (cursor != null && cursor.moveToNext()) {
				int rating = cursor.getInt(0);
				if (rating > 0) {
					UserRating.saveRating(suggestionDao, cursor.getInt(1), rating);
				}
			}
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
			completed = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return completed;
	}

	/**
	 * Returns the rows written or -1. Unlike copyRows, one failing row ends the copy, though rows
	 * already written stay.
	 */
	public final int copyTrips(String sourceTable, String targetTable, String selection, String[] columns,
			String[] targetColumns) {
		Cursor cursor = null;
		try {
			cursor = databaseFacade.query(sourceTable, selection, columns, null, null, null);
			int rowCount = 0;
			while (cursor != null && cursor.moveToNext()) {
				// The local trip is found by share id, then by local id; a row matching neither is
				// skipped and not counted.
				int tripPrimaryKey = SuggestionDao.findPkByShareId(
						cursor.getInt(cursor.getColumnIndex("ztrip_zidshare")), "ztrip", suggestionDao);
				if (tripPrimaryKey <= 0) {
					// Quotes are doubled to form an SQL literal, so it's becomes 'it''s'; a null
					// local id becomes the text null through String.valueOf.
					tripPrimaryKey = SuggestionDao.findPkWhere("ZIDLOCAL='"
							+ String.valueOf(cursor.getString(cursor.getColumnIndex("ztrip_zidlocal"))).replace("'", "''")
							+ '\'', "ztrip", suggestionDao);
					if (tripPrimaryKey <= 0) {
						continue;
					}
				}
				contentValues.clear();
				// Only the first 15 columns are copied.
				for (int index = 0; index < 15; index++) {
					// columns needs at least 15 entries, or this throws and the call returns -1.
					// Entries containing " as " are not copied.
					int separatorIndex = columns[index].lastIndexOf('.');
					if (separatorIndex != -1) {
						columns[index] = columns[index].substring(separatorIndex + 1);
					}
					if (columns[index].lastIndexOf(" as ") == -1) {
						int columnIndex = cursor.getColumnIndex(columns[index].toUpperCase());
						int valueType = cursor.getType(columnIndex);
						switch (valueType) {
						case Cursor.FIELD_TYPE_INTEGER:
							contentValues.put(targetColumns[index], cursor.getLong(columnIndex));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							contentValues.put(targetColumns[index], cursor.getDouble(columnIndex));
							break;
						case Cursor.FIELD_TYPE_STRING:
							contentValues.put(targetColumns[index], cursor.getString(columnIndex));
							break;
						default:
							break;
						}
					}
				}
				// Put after the copied columns, so the resolved key replaces any ztrip value from
				// the source row.
				contentValues.put("ztrip", tripPrimaryKey);
				suggestionDao.insertOrReplace(targetTable, contentValues);
				rowCount++;
			}
			return rowCount;
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			contentValues.clear();
		}
	}
}
