/*
 * Chooses language codes from the ZLANGUAGE tables and the guides' language configurations.
 * collectLanguages builds an ordered, de-duplicated list of candidate codes, and setUserLanguage
 * moves the single ZUSERLANGUAGE flag. resolveLanguage and getDefaultLanguage each pick one code
 * through a SQL coalesce chain that ends in en. The user flag written by setUserLanguage is one of
 * the sources both pickers consult.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LanguageStore {

  /**
   * Keeps tourLanguages in their given order, duplicates included, then appends each code from the
   * query that is not already listed. The union supplies the default language of the guide with
   * this sku, the default language of every language configuration and the user-chosen language.
   * On failure the list built so far is returned.
   */
  public static String[] collectLanguages(DatabaseAccess access, String[] tourLanguages, String sku) {
    List<String> langCodes = new ArrayList<>();
    for (int i = 0; tourLanguages != null && i < tourLanguages.length; i++) {
      langCodes.add(tourLanguages[i]);
    }
    Cursor cursor = null;
    try {
      cursor = access.rawQuery(
          " SELECT LANGUAGEDEFAULT.zcode FROM zguide  LEFT JOIN ZLANGUAGECONFITEM ON" +
              " ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND " +
              "ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
              " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT" +
              ".ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
              " WHERE " +
              " zguide.zsku= ? " +
              "union " +
              " SELECT LANGUAGEDEFAULT.zcode FROM ZLANGUAGECONFITEM " +
              " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT" +
              ".ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
              " WHERE ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
              " union " +
              " select languageuserdefault.zcode from ZLANGUAGE  languageuserdefault WHERE" +
              " languageuserdefault.zuserlanguage=1" +
              " ", new String[]{sku});
      while (cursor != null && cursor.moveToNext()) {
        String langCode = cursor.getString(0);
        if (!langCodes.contains(langCode)) {
          langCodes.add(langCode);
        }
      }
    } catch (Exception e) {
      ExceptionReporter.logException(e, false);
    } finally {
      CommonUtils.closeCursor(cursor);
    }
    return langCodes.toArray(new String[0]);
  }

  public static boolean setUserLanguage(String langCode, DatabaseAccess access) {
    try {
      ContentValues cv = new ContentValues();
      cv.clear();
      cv.put("ZUSERLANGUAGE", 0);
      // Clears the flag on every row first; if the new code then matches no row, no language stays
      // flagged and false is returned.
      access.update("ZLANGUAGE", "ZUSERLANGUAGE=1", cv);
      cv.put("ZUSERLANGUAGE", 1);
      // String.valueOf turns a null code into the text null, which sqlEscapeString quotes and
      // which is then compared like any other code.
      return access.update("ZLANGUAGE", "ZCODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(langCode)), cv) > 0;
    } catch (Throwable e) {
      ExceptionReporter.logException(e, false);
    }
    return false;
  }

  /**
   * Returns the first non-null of these: langCode when it is configured for the app guide, the
   * user-chosen language, the default language of the first guide row returned, and en. Example:
   * langCode de not configured and user language fr gives fr. A blank result or a query error also
   * yields en.
   */
  public static String resolveLanguage(String langCode, DatabaseAccess access) {
    Cursor cursor = null;
    try {
      cursor = access.rawQuery(
          " SELECT coalesce ((" +
          " select zlanguage.zcode " +
          " from zguide " +
          " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF" +
          "  " +
          " left join ZLANGUAGE" +
          "  on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
          " where " +
          " zguide.zguidetype='app'" +
          " and zlanguage.zcode=? limit 1 " +
          ") ," +
          "" + "(select zcode FROM ZLANGUAGE WHERE ZLANGUAGE.ZUSERLANGUAGE=1 LIMIT 1)" +
          " ,(" +
          "select LANGUAGEDEFAULT.zcode from zguide " +
          "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
          "AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
          "left join ZLANGUAGE LANGUAGEDEFAULT on " +
          "LANGUAGEDEFAULT" +
          ".ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
          ") " +
          ",'en'" +
          " ) " +
          " " , new String[]{String.valueOf(langCode)});
      if (cursor != null && cursor.moveToFirst()) {
        String lang = cursor.getString(0);
        if (!TextUtils2.isBlank(lang)) {
          return lang;
        }
      }
    } catch (Exception ex) {
      ExceptionReporter.logException(ex, false);
    } finally {
      CommonUtils.closeCursor(cursor);
    }

    return "en";
  }

  /**
   * Uses the same chain as resolveLanguage, but tries the user-chosen language first and the
   * device language second. When the device country is ES, Spanish is tried after the guide
   * default if it is configured for the app guide. Example: country ES, language ca, no user
   * language, ca not configured, guide default null and es configured gives es.
   */
  public static String getDefaultLanguage(DatabaseAccess access) {
    Cursor cursor = null;
    String localSelect = "";
    // The country is compared ignoring case, so both ES and es enable the extra Spanish step.
    if("es".equalsIgnoreCase(Locale.getDefault().getCountry())) {
      localSelect =
              " , ( " +
                  "select zlanguage.zcode " +
                  " from zguide " +
                  " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF" +
                  "  " +
                  " left join ZLANGUAGE" +
                  "  on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                  " where " +
                  " zguide.zguidetype='app'" +
                  " and zlanguage.zcode='es' "+
                  " limit 1 " +
                  ")";
    }
    try {
      cursor = access.rawQuery(
          " SELECT coalesce (  " +
          " (select zcode FROM ZLANGUAGE WHERE ZLANGUAGE.ZUSERLANGUAGE=1 LIMIT 1) "+
          " , ( " +
              "select zlanguage.zcode " +
              " from zguide " +
              " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF" +
              "  " +
              " left join ZLANGUAGE" +
              "  on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
              " where " +
              " zguide.zguidetype='app'" +
              " and zlanguage.zcode=? " +
              " limit 1 " +
              ")" + "" +
              "," +
              "" + "(" +
              "" +
              "select LANGUAGEDEFAULT.zcode from zguide " +
              "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
              "AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
              "left join ZLANGUAGE LANGUAGEDEFAULT on " +
              "LANGUAGEDEFAULT" +
              ".ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
              ")" + localSelect + ""+" " +
              ", 'en'" +
              " ) " +
              " " , new String[]{Locale.getDefault().getLanguage()});
      if (cursor != null && cursor.moveToFirst()) {
        String lang = cursor.getString(0);
        if (!TextUtils2.isBlank(lang)) {
          return lang;
        }
      }
    } catch (Exception ex) {
      ExceptionReporter.logException(ex, false);
    } finally {
      CommonUtils.closeCursor(cursor);
    }

    return "en";
  }
}
