package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;

/**
 * Queries on the period types of the selected guide.
 */
public final class PeriodTypeQueries {
	/**
	 * Get the period type placed just before the given one in the selected guide's configuration
	 * @param db db access
	 * @param periodTypeId periodTypeId
	 * @return the previous period type id, or the given id if none found
	 */
	 public static int getPreviousPeriodType(DatabaseAccess db, int periodTypeId) {

		if (periodTypeId <= 0) {
			return periodTypeId;
		}

		Cursor cursor = null;
		try {
			String query = " SELECT ZPERIODTYPECONFITEM.ZPERIODTYPE"
					+ " FROM"
					+ " ZPERIODTYPECONFITEM"
					+ " LEFT JOIN zguide ON zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf"
					+ " WHERE "
					+ " zguide.zisselected=1"
					+ " AND ZPERIODTYPECONFITEM.zposition=("
					+ "  SELECT ZPERIODTYPECONFITEM.zposition "
					+ " FROM ZPERIODTYPECONFITEM "
					+ " WHERE "
					+ " zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf "
					+ " AND ZPERIODTYPECONFITEM.ZPERIODTYPE=" + periodTypeId + ")-1";

			cursor = db.rawQuery(query, null);

			if(cursor != null) {
				if (cursor.moveToNext()) {
					return cursor.getInt(0);
				}
			}
		}
		catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return periodTypeId;
	}

	/**
	 * Get the period types available for the subject of a POI
	 * @param db       db access
	 * @param poiId poi id
	 * @return Cursor containing the period type ids and names
	 */
	 public static Cursor getPeriodTypeCursor(DatabaseAccess db, int poiId)  {
		if (poiId <= 0) {
			return null;
		}

		try {
			String language = AppSettings.getLanguageCode(db.context);

			String q = " SELECT"
					+ " zperiodtype.zidmtrip AS _id "
					+ ", "
					+ "UPPER("
					+ "coalesce("
					+ " PERIODTYPETRANSLATION.zname"
					+ " ,"
					+ "zperiodtype.zname"
					+ ")"
					+ ") AS ZPERIODTYPE_ZNAME"
					+ " FROM ZGUIDE "
					+ " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF"
					+ " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype "
					+ " LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype "
					+ SqlFragments.periodTypeTranslationJoin(language)
					+ " WHERE "
					+ " zguide.zisselected=1 "
					+ " AND ZPERIODTYPESUBJECT.zsubject IN (select zpoi.zsubject FROM ZPOI WHERE ZPOI.z_pk=" + poiId + ") "
					+ " order by "
					+ "ZPERIODTYPECONFITEM.zposition asc ";

			return db.rawQuery(q, null);
		}
		catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}

		return null;
	}

	/**
	 * Tells whether this period type is for accommodations
	 * @param db db access
	 * @param periodTypeId period type id
	 * @return true if this period type is only available for accommodation POIs
	 */
	 public static boolean isAccommodation(DatabaseAccess db, int periodTypeId) {
		if (periodTypeId <= 0) {
			return false;
		}

		Cursor cursor = null;
		try {
			String q = "SELECT "
					+ "ZISACCOMMODATION "
					+ " FROM ZPERIODTYPE "
					+ " WHERE "
					+ " ZPERIODTYPE.zidmtrip=" + periodTypeId;

			cursor = db.rawQuery(q, null);

			if(cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getInt(0) == 1 ? true : false;
				}
			}
		}
		catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Tells whether adding should be closed after this period type is selected
	 * @param db db access
	 * @param periodTypeId period type id
	 * @return true if the selected guide's config item for this period type has the close-after-selection flag
	 */
	 public static boolean isCloseAfterSelection(DatabaseAccess db, int periodTypeId) {
		if (periodTypeId <= 0) {
			return false;
		}

		Cursor cursor = null;
		try {
			String q = "SELECT "
					+ "ZPERIODTYPECONFITEM.ZCLOSEADDAFTERSELECTION"
					+ " "
					+ "FROM zperiodtype "
					+ " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip "
					+ " LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF "
					+ " WHERE "
					+ " zguide.zisselected=1 "
					+ " AND zperiodtype.zidmtrip=" + periodTypeId;

			cursor = db.rawQuery(q, null);

			if(cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getInt(0) == 1 ? true : false;
				}
			}
		}
		catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Get the id of the period type for accommodation period
	 * @param db database access
	 * @return -1 if none found
	 */
	 public static int getAccommodationPeriodId(DatabaseAccess db) {
		Cursor cursor = null;
		try {
			String q = "SELECT "
					+ "zperiodtype.zidmtrip "
					+ "FROM zperiodtype"
					+ " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip"
					+ " LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF"
					+ " WHERE "
					+ " zguide.zisselected=1 AND zperiodtype.ZISACCOMMODATION=1 ";

			cursor = db.rawQuery(q, null);

			if(cursor != null) {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			}
		}
		catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return -1;
	}
}
