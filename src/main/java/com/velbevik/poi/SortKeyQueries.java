/*
 * Finds out whether a subject's default sort key sorts ascending, using the selected guide's
 * default sort configuration when the subject has no usable default item of its own.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public final class SortKeyQueries {

	/**
	 * Returns the stored ASCEND value only when the resolved key name equals sortKey, ignoring
	 * case. A blank sortKey, a subjectId of 0 or less, no row, a different key name or an error
	 * all return 1.
	 */
	public static int getSortAscend(int subjectId, String sortKey,
			DatabaseAccess dba) {
		if (!TextUtils2.isBlank(sortKey) && subjectId > 0) {
			// The same CASE test appears in the select and in the zsortkey join, so columns 0 and
			// 1 always describe the same configuration item. The subject's item is used when its
			// ZIDMTRIP is at least 1 and not empty; otherwise the guide's default item is used.
			// Only the first row is read.
			try (Cursor cursor = dba
					.rawQuery(
							"SELECT   CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN SORTKEYCONFITEMDEFAULT.ZASCEND  ELSE SUBJECTSORTKEYCONFITEM.ZASCEND  END  as ASCEND "
									+ ",zsortkey.zsortkey "
									+ " FROM zsubject "
									// GUIDE
									+ " left join zguide on zguide.zisselected = 1 "
									+ " LEFT JOIN ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject "
									+ " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF "
									+ " AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 "
									+ " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF "
									+ " AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 "
									+ " LEFT JOIN zsortkey ON  CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY  ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY  END  "

									+ " where  zsubject.zidmtrip= ? ",
							new String[] { String.valueOf(subjectId) })) {
				if (cursor != null && cursor.moveToFirst()) {
					if (sortKey.equalsIgnoreCase(cursor.getString(1))) {
						return cursor.getInt(0);
					}
				}

			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
			}
		}

		return 1;
	}
}
