/*
 * Builds the column list for a bounding-box query on the first call and keeps it in a static
 * array, so later calls return that same array whatever context they pass. Most columns copy
 * ZBOUNDINGBOX fields under prefixed aliases. One SQL CASE derives the tile label from city-area,
 * city or guide names, with a localized fallback.
 */
package com.velbevik.dao.query;

import android.content.Context;

import com.tahiti.R;

public final class BoundingBoxProjection {

	private static String[] projection;

	public static String[] getProjection(Context context){
		if (projection != null) {
			return projection;
		}
		// Single quotes in the localized label are doubled so it stays one SQL literal; for
		// example, It's becomes It''s. NULLIF turns empty names into NULL so that coalesce moves
		// on to the next candidate.
		projection = new String[]{
				" (case when ZGUIDE.ZHASCITYAREAFILTER ==1 then  CITYAREA .zismain  else CITY .zismain end)  as ZISMAIN_ZCITY"
				, "ZBOUNDINGBOX.ZMODELTYPE as ZBOUNDINGBOX_ZMODELTYPE"
				, "ZBOUNDINGBOX.ZMODELID as ZBOUNDINGBOX_ZMODELID"
				, "ZBOUNDINGBOX.ZMAXLATITUDE as ZBOUNDINGBOX_ZMAXLATITUDE"
				, "ZBOUNDINGBOX.ZMAXLONGITUDE as ZBOUNDINGBOX_ZMAXLONGITUDE"
				, "ZBOUNDINGBOX.ZMINLATITUDE as ZBOUNDINGBOX_ZMINLATITUDE"
				, "ZBOUNDINGBOX.ZMINLONGITUDE as ZBOUNDINGBOX_ZMINLONGITUDE"
				, "ZBOUNDINGBOX.ZMINZOOM as ZBOUNDINGBOX_ZMINZOOM"
				, "ZBOUNDINGBOX.ZMAXZOOM as ZBOUNDINGBOX_ZMAXZOOM"
				, "ZBOUNDINGBOX.ZCENTERLATITUDE as ZBOUNDINGBOX_ZCENTERLATITUDE"
				, "ZBOUNDINGBOX.ZCENTERLONGITUDE as ZBOUNDINGBOX_ZCENTERLONGITUDE"
				, "ZBOUNDINGBOX.ZIDMTRIP as ZBOUNDINGBOX_ZIDMTRIP"
				, "ZBOUNDINGBOX.ZISTOPTEN as ZBOUNDINGBOX_ZISTOPTEN"
				,
				" CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN coalesce(CITYAREATRANSLATION.zname, CITYAREA.zname, CASE WHEN ZBOUNDINGBOX.ZMODELTYPE = 'guide' THEN  '"
						+ context.getString(R.string.Global_View).replace("'", "''") + "'  ELSE '' END) "
						+ "ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN coalesce(NULLIF(CITYTRANSLATION.zname, ''), NULLIF(CITY.zname, ''), NULLIF(GUIDETRANSLATION.zname, '') , " +
						"CASE WHEN ZBOUNDINGBOX.ZMODELTYPE = 'guide' THEN  coalesce(GUIDETRANSLATION.zname, ZGUIDE.zname,   '"
						+ context.getString(R.string.Global_View).replace("'", "''") + "' )  ELSE '' END) "
						+ "ELSE coalesce(GUIDETRANSLATION.zname, ZGUIDE.zname, '')     END  END AS ZBOUNDINGBOX_TILE"
				// Parent region of the city area
				, "CITYAREA.zparentregion as CITYAREA_zparentregion"
				// City id
				, " CITY.zidmtrip as CITY_ID "
		};
		return projection;
	}
}
