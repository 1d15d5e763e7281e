/*
 * Reads, writes and exports POI correction suggestions kept in ZSUGGESTPOICORRECTION, and tracks
 * which pictures have been flagged for suggestion. loadSuggestions joins every suggestion row to
 * its POI and that POI's city, turns null text into empty strings, and returns each row as a JSON
 * object in an array. addSuggestion maps a section id to one of four value columns, or stores a
 * type/info pair when there is no section, and inserts a row stamped with the creation time in
 * seconds. queryPicturesToSuggest hands back an open cursor of flagged pictures not yet sent; the
 * caller closes it and calls markPictureSuggested with each picture's z_pk so that picture drops
 * out of later queries. Failures are logged and turned into empty, null or false results instead
 * of being thrown.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.InfoSection;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public final class PoiSuggestion {
	public String pricingInfos = "";
	public String contactInfos = "";
	public String transportInfos = "";
	public String iphonePoiId;
	public String openingHours = "";
	public int poiId;
	public String type = "";
	public String info = "";
	public String citySku = "";
	/** The columns of the info sections 908240 to 908243 (InfoSection), in their order. */
	private static final String[] SECTION_COLUMNS = {"ZPRICINGINFOS", "ZCONTACTINFOS", "ZTRANSPORTINFOS", "ZOPENINGHOURS"};

	/**
	 * Reads every suggestion row with no filter. The left joins keep a suggestion whose POI or
	 * city is missing, and its citySku then becomes an empty string. If the query or any row
	 * fails, the rows already added stay in the returned array and the rest are skipped, so the
	 * caller can get a partial or empty array but never null.
	 */
	public static JSONArray loadSuggestions(DatabaseAccess dba) {
		JSONArray array = new JSONArray();

		Cursor cursor = null;
		try {
			String query = "select  "
					+ "ZSUGGESTPOICORRECTION.zpricinginfos "// 0
					+ ",ZSUGGESTPOICORRECTION.zcontactinfos "// 1
					+ ",ZSUGGESTPOICORRECTION.ztransportinfos "// 2
					+ ",ZSUGGESTPOICORRECTION.zidpoiiphone "// 3
					+ ",ZSUGGESTPOICORRECTION.zopeninghours "// 4
					+ ",ZSUGGESTPOICORRECTION.zidmtrip "// 5
					+ ",ZSUGGESTPOICORRECTION.ztype "// 6
					+ ",ZSUGGESTPOICORRECTION.zinfo "// 7
					+ ",zcity.zsku "// 8
					+ " from "
					+ " ZSUGGESTPOICORRECTION "
					+ " left join zpoi on zpoi.zidmtrip=ZSUGGESTPOICORRECTION.zidmtrip "
					+ " left join zcity on zcity.zidmtrip=zpoi.zcity ";
			cursor = dba.rawQuery(query, null);

			while (cursor != null && cursor.moveToNext()) {
				PoiSuggestion poiSuggestion = new PoiSuggestion();
				poiSuggestion.pricingInfos = TextUtils2.emptyIfNull(cursor
						.getString(0));
				poiSuggestion.contactInfos = TextUtils2.emptyIfNull(cursor
						.getString(1));
				poiSuggestion.transportInfos = TextUtils2.emptyIfNull(cursor
						.getString(2));
				poiSuggestion.iphonePoiId = TextUtils2.emptyIfNull(cursor
						.getString(3));
				poiSuggestion.openingHours = TextUtils2.emptyIfNull(cursor
						.getString(4));
				poiSuggestion.poiId = cursor.getInt(5);
				poiSuggestion.type = TextUtils2.emptyIfNull(cursor.getString(6));
				poiSuggestion.info = TextUtils2.emptyIfNull(cursor.getString(7));
				poiSuggestion.citySku = TextUtils2.emptyIfNull(cursor
						.getString(8));
				// Each row goes through toJson's string form and is parsed back into a JSONObject
				// before it is added to the array.
				array.put(new JSONObject(poiSuggestion.toJson()));
			}
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(cursor);
		}

		return array;
	}

	/**
	 * Uses snake_case keys, and poi_id stays a number. The caller gets null instead of an
	 * exception if the JSON library throws.
	 */
	private String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("pricing_infos", pricingInfos);
			json.put("contact_infos", contactInfos);
			json.put("transport_infos", transportInfos);
			json.put("iphone_poi_id", iphonePoiId);
			json.put("opening_hours", openingHours);
			json.put("poi_id", poiId);
			json.put("type", type);
			json.put("info", info);
			json.put("city_sku", citySku);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The caller owns the returned cursor and must close it; the result is null on any failure.
	 * The columns are the POI id, image file name, picture z_pk and city sku. Because the WHERE
	 * clause tests ZPOI.zidmtrip>0, a picture with no matching POI is dropped despite the left
	 * join. A null ZALREADYSUGGESTED counts as not yet suggested.
	 */
	public static Cursor queryPicturesToSuggest(DatabaseAccess dba) {
		try {
			return dba
					.rawQuery(
							"select  "
									+ "ZPOI.zidmtrip  " // 0
									+ " , zpicture.ZIMAGEFILENAME " // 1
									+ " , zpicture.z_pk " // 2
									+ " , zcity.zsku " // 3
									+ " from zpicture "
									+ " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI "
									+ " left join zcity on zcity.zidmtrip=zpoi.zcity "
									+ " where  "
									+ " (zpicture.ZALREADYSUGGESTED=0 OR zpicture.ZALREADYSUGGESTED is null) "
									+ " AND zpicture.ZISSUGGEST=1 "
									+ " AND zpicture.ZPOI>0 "
									+ " AND ZPOI.zidmtrip>0 ", null);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Returns true only when at least one zpicture row with that z_pk was updated, so an unknown
	 * key gives false.
	 */
	public static boolean markPictureSuggested(DatabaseAccess dba,
			int picture_z_pk) {
		try {
			ContentValues values = new ContentValues();
			values.put("ZALREADYSUGGESTED", 1);
			return (dba.updateRows("zpicture", "z_pk=?", values,
					new String[] { String.valueOf(picture_z_pk) }) > 0);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * A poiId of 0 or less returns false without writing anything. A sectionId of 0 or less stores
	 * type and info instead of a section value.
	 */
	public static boolean addSuggestion(int poiId, String stringAsValue,
			int sectionId, String type, String info, DatabaseAccess dba) {

		if (poiId > 0) {
			try {
				// A positive sectionId is an InfoSection id, which names the target column.
				// Otherwise the column is null and type/info are stored instead.
				String columnName = sectionId > 0 ? SECTION_COLUMNS[sectionId - InfoSection.PRICING_INFOS.id] : null;
				// Worked example: a sectionId equal to InfoSection.PRICING_INFOS.id gives index 0
				// (ZPRICINGINFOS), and that id plus 3 gives index 3 (ZOPENINGHOURS).
				return addSuggestion(poiId, stringAsValue, columnName,
						type, info, dba);
			} catch (Exception e) {
				// A positive sectionId outside the four mapped sections makes the array index
				// throw and ends up here, so it is logged and the method returns false.
				ExceptionReporter.logException(e, false);
			}
		}

		return false;
	}

	private static boolean addSuggestion(final int poiId,
			final String columnValue, final String columnName, final String type,
			final String info, DatabaseAccess dba) {
		boolean ok = false;
		try {

			ContentValues values = new ContentValues();
			values.put("ZIDMTRIP", poiId);
			// When a column is named, only that column gets the value, and the type and info
			// passed in are not stored.
			if (!TextUtils2.isBlank(columnName)) {
				values.put(columnName, columnValue);
			} else {
				values.put("ztype", type);
				values.put("zinfo", info);
			}

			// Integer division truncates, giving whole seconds since the epoch.
			values.put("ZCREATEDAT", System.currentTimeMillis() / 1000);

			long newId = dba.insertRecord("ZSUGGESTPOICORRECTION",
					values);

			// Only a positive row id counts as a successful insert.
			ok = newId > 0;

		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}

		return ok;
	}

}
