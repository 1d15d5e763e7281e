/*
 * Looks up station names for the cities of the selected guide, checks whether a guide has any
 * named station, and keeps a process-wide cache that maps metro numbers to lines, read from a
 * plist file in the guide's route folder. The cache is filled on the first loadMetroNumToLine call
 * and reused until clearLineCache drops it.
 */
package com.velbevik.poi;

import android.database.Cursor;

import java.io.FileInputStream;
import java.util.HashMap;

import org.xml.sax.InputSource;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.XmlKeyValueParser;

public final class StationQueries {

	/**
	 * Static and shared by every caller; null means not loaded yet.
	 */
	private static HashMap<String, String> metroNumToLine;

	/**
	 * Matches by key within the cities of the selected guide and reads only the first row. Returns
	 * an empty string when nothing matches or the query fails.
	 */
	public static String getStationName(int zkey, DatabaseAccess dba) {
		Cursor cursor = null;
		try {
			cursor = dba
					.rawQuery(" SELECT ZSTATIONNAME.zname FROM ZSTATIONNAME LEFT JOIN zguide ON zguide.zisselected=1 LEFT JOIN zcity city ON zguide.zidmtrip=city.zguide WHERE  city.zidmtrip=ZSTATIONNAME.zcity  AND ZSTATIONNAME.ZKEY = ?",
							new String[] { String.valueOf(zkey) });
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}

		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(cursor);
		}

		return "";
	}

	/**
	 * The WHERE clause drops rows whose station name is null or empty, so a guide with no cities
	 * or only unnamed stations yields no row and false. LIMIT 1 stops at the first named station
	 * found.
	 */
	public static boolean hasStations(String guideSku, DatabaseAccess dba) {
		try (Cursor cursor = dba
				.rawQuery(" select zstationname.z_pk  from zguide left join zcity city on city.zguide=zguide.zidmtrip  left join zstationname on zstationname.zcity=city.zidmtrip  where  zguide.zsku =?  AND ifnull( zstationname.zname , '') != ''  LIMIT 1 ",
						new String[] { guideSku })) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0) > 0;
			}

		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * Setting the field back to null makes the next loadMetroNumToLine read the file again.
	 */
	public static void clearLineCache() {
		if (metroNumToLine != null) {
			metroNumToLine.clear();
			metroNumToLine = null;
		}
	}

	/**
	 * When the file can't be read or parsed, the field stays null, the method returns null, and
	 * the next call tries the file again. The map comes from XmlKeyValueParser, built with the
	 * element names key and string.
	 */
	public static HashMap<String, String> loadMetroNumToLine(DatabaseAccess dba) {
		if (metroNumToLine != null) {
			return metroNumToLine;
		}

		try {
			String routePath = StoragePaths.getInstance(dba.context)
					.routePathFor(dba);
			InputSource inputSource = new InputSource(new FileInputStream(
					routePath + "/metro_num_to_line.plist"));
			XmlKeyValueParser xmlKeyValueParser = new XmlKeyValueParser(
					inputSource, "key", "string");
			metroNumToLine = xmlKeyValueParser.values;
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}

		return metroNumToLine;
	}
}
