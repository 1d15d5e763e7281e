/*
 * Loads price categories for one POI from the selected guide's configuration and finds the POI's
 * highest price. loadForPoi builds a query from SqlFragments and PoiQueries helpers, keeps rows
 * with a non-blank name and maps a null price to -1; getMaxPrice returns one possibly
 * currency-converted price or -1. Both log errors and return what they have instead of throwing.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import java.util.ArrayList;

/**
 * A price category declared for a POI inside a guide.
 */
public final class PriceCategory {
	/**
	 * Category name from the third query column; loadForPoi never stores a blank one.
	 */
	String name;
	/**
	 * Price from the first column, or -1 when that column is null.
	 */
	double price;

	/**
	 * Get price categories for a POI
	 * @param poiId the poi id
	 * @param db the db access
	 * @return the price category list
	 */
	 public static ArrayList<PriceCategory> loadForPoi(int poiId, DatabaseAccess db) {
		final String language = AppSettings.getLanguageCode(db.context);
		// Name column built by PoiQueries.coalesceTwo from the translated and base category names.
		final String transName = PoiQueries.coalesceTwo("POIPRICETRANSLATION.ZNAME", "ZPRICECATEGORY.ZNAME");
		final String citiesJoin = SqlFragments.cityJoins("zpoi.zcity", language);
		// Translation rows match on model type 'price_category', the language expression from
		// SqlFragments and the category id.
		final String poiTrans = " left join ZTRANSLATION POIPRICETRANSLATION on POIPRICETRANSLATION.ZMODELTYPE='price_category' and POIPRICETRANSLATION.zlanguage= "
				+ SqlFragments.languageCodeExpr(language)
				+ " and zpoipricecategory.zpricecategory = POIPRICETRANSLATION.ZMODELID";

		// Ascending price when the POI has a booking id above 0 or the subject's default sort key
		// item, or the guide default when the subject's id is not above 0, has zascend above 0;
		// otherwise prices are negated for descending order. Example: prices 10 and 20 with
		// neither condition sort as -20, -10, so 20 comes first.
		String q = " SELECT "
				+ " zpoipricecategory.zprice"
				+ " ,zpoipricecategory.zidmtrip"
				+ " , " + transName
				+ ", zpoipricecategory.zpricecategory"
				+ " , zsubject.ztype"
				+ " , zcity.ZSKU"
				+ " "
				+ " FROM"
				+ " zguide "
				+ " left join ZPRICECATEGORYCONFITEM on ZPRICECATEGORYCONFITEM.ZPRICECATEGORYCONF =zguide.ZPRICECATEGORYCONF"
				+ " LEFT JOIN ZPRICECATEGORY ON ZPRICECATEGORY.ZIDMTRIP=ZPRICECATEGORYCONFITEM.ZPRICECATEGORY "
				+ "  left join zpoipricecategory on zpoipricecategory.ZPRICECATEGORY =ZPRICECATEGORY.zidmtrip"

				+ "  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
				+ " LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency "
				+ " LEFT JOIN ZPOI ON zpoi.zcity=zcity.zidmtrip "
				+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "

				+ citiesJoin
				+ " LEFT JOIN "
				+ "ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON "
				+ "SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF "
				+ " AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 "
				+ " LEFT JOIN "
				+ "ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON "
				+ "SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF "
				+ " AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 "
				+ " LEFT JOIN "
				+ "zsortkey ON"
				+ " CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' THEN "
				+ "zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY"
				+ " ELSE "
				+ "zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY"
				+ " end AND zsortkey.ZSORTKEY='price' "
				+ poiTrans

				+ " WHERE"
						+ " zguide.zisselected=1 "
				+ " and"
				+ " ZPOIpricecategory.ZPOI= "
				+ poiId + " AND"
				+ " ZPOI.zidmtrip=ZPOIpricecategory.ZPOI "
				+ " order by "
				+ " CASE"
				+ " WHEN ZPOI.zbookingid>0 OR ( CASE WHEN SUBJECTSORTKEYCONFITEM.zidmtrip>0 THEN SUBJECTSORTKEYCONFITEM.zascend ELSE SORTKEYCONFITEMDEFAULT.zascend end)>0 THEN zpoipricecategory.zprice "
				+ " ELSE -zpoipricecategory.zprice "
				+ " END ";


		ArrayList<PriceCategory> categories = new ArrayList<>();

		// try-with-resources closes the cursor; only columns 0 and 2 are read.
		try (Cursor c = db.rawQuery(q, null)) {
			while (c != null && c.moveToNext()) {
				String categoryName = c.getString(2);

				// Rows with a blank name are skipped, so unnamed categories never appear.
				if (TextUtils2.isBlank(categoryName)) {
					continue;
				}

				PriceCategory pc = new PriceCategory();
				// A null price is detected through getString and stored as -1.
				if (c.getString(0) != null) {
					pc.price = c.getDouble(0);
				} else {
					pc.price = -1;
				}
				pc.name = categoryName;
				categories.add(pc);
			}
		}
		catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}

		return categories;
	}

	/**
	 * Get max price a POI
	 * @param db            db access
	 * @param poiId the poi id
	 * @return poi max price
	 */
	 public static double getMaxPrice(DatabaseAccess db, int poiId) {
		// Stays -1 when no row matches or an error occurs.
		double maxPrice = -1;
		Cursor cursor = null;

		try {
			// Only for the selected guide with sku 'budapest' or 'prague', a POI with booking id
			// above 0 and a positive price is the price multiplied by the currency rate; ordering
			// uses the raw price. Example: price 20 at rate 0.5 returns 10.
			String q = " SELECT "
					+ " CASE WHEN zpoipricecategory.zprice>0 "
					+ " AND ZPOI.zbookingid>0 "
					+ " AND (zguide.zsku='budapest' "
					+ " OR zguide.zsku='prague') "
					+ " THEN zpoipricecategory.zprice*zcurrency.zrate "
					+ " ELSE zpoipricecategory.zprice END "
					+ " FROM zpoipricecategory "
					+ " LEFT JOIN zguide ON zguide.zisselected=1 "
					+ " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
					+ " LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency "
					+ " LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZPOIpricecategory.ZPOI "
					+ " WHERE "
					+ " ZPOIpricecategory.ZPOI= "
					+ poiId + " order by zpoipricecategory.zprice  DESC limit 1";


			cursor = db.rawQuery(q, null);

			if(cursor != null) {
				while (cursor != null && cursor.moveToNext()) {
					// A null value on the top row gives -1.
					if (cursor.getString(0) == null) {
						return -1.0;
					}

					// Only the first row is taken; the loop stops right after.
					maxPrice = cursor.getDouble(0);
					break;
				}
			}
		}
		catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return maxPrice;
	}
}
