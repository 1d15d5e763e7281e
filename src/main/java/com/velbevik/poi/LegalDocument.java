/*
 * Loads the app guide's terms-and-conditions and privacy-policy links from ZLEGAL for the current
 * language, retrying with English when none exist. Each row becomes a LegalDocument carrying the
 * guide id, language, model type and link. The instance methods map the model type to a type
 * number, a localized title and a separator string.
 */
package com.velbevik.poi;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.entity.Legal;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import java.util.ArrayList;

public final class LegalDocument extends Legal {

  private LegalDocument(int modelId, String lang, String modelType, String link) {
    super(modelId, lang, modelType, link);
  }

  public static ArrayList<LegalDocument> getLegalDocuments(DatabaseAccess access) {
    final String lang = AppSettings.getLanguageCode(access.context);
    // queryLegalDocuments splices its argument into the SQL as it is, so the code is escaped into
    // a quoted literal here; the English retry passes a literal that is already quoted. Example:
    // fr becomes 'fr', and with no fr rows the query runs again with 'en'.
    ArrayList<LegalDocument> documents = queryLegalDocuments(DatabaseUtils.sqlEscapeString(String.valueOf(lang)), access);
    if(documents.isEmpty() && !"en".equalsIgnoreCase(lang)) {
      documents = queryLegalDocuments("'en'", access);
    }
    return documents;
  }

  /**
   * Only zguide and zlegal columns are selected. The ZLEGAL join keeps rows whose language equals
   * the literal and whose type is one of the two legal types, and the not-null check drops guides
   * with no such row. Grouping by link leaves one row per link, and the ordering puts privacy
   * policies (0) before terms (1).
   */
  private static ArrayList<LegalDocument> queryLegalDocuments(String lang, DatabaseAccess access) {
    String query = "select zguide.zidmtrip," +
        "zlegal.zlanguage ,zlegal.zmodeltype ,zlegal.zlink from zguide " +
        " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM" + "" + "" +
        ".ZLANGUAGECONF=ZGUIDE" + "" + "" +
        ".ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " + " LEFT JOIN " +
        "ZLANGUAGE " + "LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and " +
        "LANGUAGEDEFAULT" + "" + "" + ".ZIDMTRIP = " + "ZLANGUAGECONFITEM.ZLANGUAGE " +
        " or " + " ZLANGUAGECONFITEM.ZLANGUAGE is null " +
        " and " +
        "" + " LANGUAGEDEFAULT.ZIDMTRIP = (" +
        " select ZLANGUAGECONFITEM.ZLANGUAGE" + " " + " from ZLANGUAGECONFITEM " +
        " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
        " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( " +
        "select ZGUIDE.ZLANGUAGECONF" + " " + " from zguide " + " " + " where " +
        " zguide.zguidetype = 'app' " + " " + " limit 1 " + " )" + " " + " limit 1 )" + " " +
        " left join ZLANGUAGE LANGUAGE on " + "case when  ( SELECT ul.ZUSERLANGUAGE FROM " +
        "zlanguage ul " + "WHERE  ul.ZUSERLANGUAGE = 1 " + " AND ul. zcode == ( " +
        " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
        " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
        " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul" +
        ".zcode=zlanguage.zcode " +
        " ) " + "LIMIT 1 " + " ) ==1 " + " then LANGUAGE.ZUSERLANGUAGE =1 " +
        " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
        " left join zlegal on zguide" + "" + ".zidmtrip=zlegal.zmodelid " + " and " + lang +
        "=zlegal" + ".zlanguage " + "" +
        " and ( zlegal.zmodeltype='terms_conditions' " + " or zlegal.zmodeltype='privacy_policy' " +
        " ) " + " where " + "" + "zguide.zguidetype='app' " + " " +
        " and zlegal.z_pk not null" + " " + "group by zlegal.zlink" + " " +
        "order by" + " case when zlegal.zmodeltype='terms_conditions' " +
        " then 1 else 0 " + "end ";
    Cursor cursor = null;
    ArrayList<LegalDocument> documents = new ArrayList<>();
    try {
      cursor = access.rawQuery(query, null);
      while (cursor != null && cursor.moveToNext()) {
        documents.add(new LegalDocument(cursor.getInt(0),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3)));
      }
    } catch (Throwable e) {
      // A failure partway through the read is logged, and the documents read so far are returned.
      ExceptionReporter.logException(e, false);
    } finally {
      CommonUtils.closeCursor(cursor);
    }
    return documents;
  }

  public final int getDocumentType() {
    // Returns -1002 for terms_conditions in any letter case and -1000 for every other type.
    return "terms_conditions".equalsIgnoreCase(modelType) ? -1002 : -1000;
  }

  public final String getTitle(Resources resources) {
    // Any type other than terms_conditions gets the privacy policy title.
    return "terms_conditions".equalsIgnoreCase(modelType) ?
        resources.getString(R.string.Terms_of_use) :
        resources.getString(R.string.Privacy_policy);
  }

  public final String getSeparator() {
    return "privacy_policy".equalsIgnoreCase(modelType) ? " \u0111 " : " r ";
  }
}
