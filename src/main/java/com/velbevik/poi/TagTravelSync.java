/*
 * Stores tag travels received as JSON in ZTAGTRAVEL, with their per-language names in
 * ztranslation, and builds one display string from the localized names of the tags listed in a
 * JSON array. A tag's id goes into zidmtrip when its type is "prod" and into zidshare otherwise.
 * Its translations follow the same choice and put -1 in the other id column. loadTagNames matches
 * tags by product sku and joins their names with a fixed separator.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public final class TagTravelSync {

	/**
	 * 1- Stores Tag travels <br>
	 * 2- Stores tag travel related translations
	 */
	public static void saveTags(final DatabaseAccess dba, final JSONArray array, ContentValues values) {

		if (array != null && array.length() > 0) {
			int length = array.length();
			for (int t = 0; t < length; t++) {

				values.clear();

				JSONObject tagJsonObj = array.optJSONObject(t);

				values.put("zname", tagJsonObj.optString("name"));
				values.put("ZSKU", tagJsonObj.optString("product_sku"));
				// The type comparison ignores case. A missing id is stored as 0 because of
				// optInt's default.
				if ("prod".equalsIgnoreCase(tagJsonObj.optString("type"))) {
					values.put("zidmtrip",
							tagJsonObj.optInt("id"));
				} else {
					values.put("zidshare",
							tagJsonObj.optInt("id"));
				}

				dba.insertRecord("ZTAGTRAVEL", values);

				// Translations
				if (tagJsonObj.has("translations")) {
					JSONObject translationsJsonObj = tagJsonObj
							.optJSONObject("translations");
					if (translationsJsonObj != null && translationsJsonObj.length() > 0) {
						// Each key is a language code whose value is that tag's name, and each one
						// becomes its own ztranslation row.
						Iterator<String> iter = translationsJsonObj.keys();
						while (iter != null && iter.hasNext()) {
							values.clear();
							String language = (String) iter.next();
							values.put("ZMODELTYPE",
									"tag_travel");
							if ("prod".equalsIgnoreCase(tagJsonObj
									.optString("type"))) {
								values.put("ZMODELID",
										tagJsonObj.optInt("id"));
								values.put("ZMODELIDSHARE", -1);
							} else {
								values.put("ZMODELIDSHARE",
										tagJsonObj.optInt("id"));
								values.put("ZMODELID", -1);
							}

							values.put("ZLANGUAGE", language);
							values.put("zname",
									translationsJsonObj.optString(language));
							dba.insertRecord("ztranslation",
									values);

						}
					}
				}
			}
		}

	}

	/**
	 * Concatenates the names of the tag travels by locale, using the tag
	 * travel shareId for the translation. Considers translated and default
	 * values of tag travel.
	 */
	public static String loadTagNames(JSONArray jsonArray, DatabaseAccess dba) {
		// Returns an empty string for a null array or when no element has a non-blank product_sku.
		// Returns null after logging if anything fails, including an element that is not an
		// object.
		if (jsonArray == null) {
			return "";
		}
		String names = "";
		String skus = "";
		Cursor cursor = null;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				String sku = jsonArray.optJSONObject(i).optString("product_sku");

				if (!TextUtils2.isBlank(sku)) {
					// Each non-blank sku is quoted with its apostrophes doubled, building an IN
					// list such as 'a','b'.
					// A comma is added only when an earlier sku is already in the list.
					if (!skus.isEmpty()) {
						skus = skus + ",";
					}

					skus = skus + "'" + sku.replace("'", "''") + "'";
				}
			}

			if (!TextUtils2.isBlank(skus)) {

				// The translation is joined through ztagtravel.zidshare in the app's current
				// language. The WHERE clause drops rows whose coalesced name is still null. With
				// no ORDER BY, the names come in whatever order the query returns.
				cursor = dba
						.rawQuery(
								" SELECT "
										+ PoiQueries.coalesceTwo(
												"tagtranslation.zname",
												"ztagtravel.zname")
										+ " AS ztag_zname "
										+ " FROM ztagtravel "
										+ " left join zguide on zguide.zisselected=1 "
										// Translation for Tag travel
										+ SqlFragments
												.tagTravelTranslationJoin(
														"ztagtravel.zidshare",
														AppSettings
																.getLanguageCode(dba.context))
										// -------

										+ " WHERE "
										+ " ztagtravel.ZSKU"
										+ " IN (" + skus + ") "
										+ " AND ztag_zname not null ",
								null);

				while (cursor != null && cursor.moveToNext()) {
					names = names + cursor.getString(0);
					// Worked example: names A, B and C become "A---###---B---###---C". The check
					// relies on getCount, so a single row gets no separator.
					if (cursor.getPosition() == (cursor.getCount() - 1)) {
						// No separator after the last name
					} else {
						names = names + "---###---";
					}

				}
			}
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
			return null;
		} finally {
			CommonUtils.closeCursor(cursor);
		}

		return names;
	}
}
