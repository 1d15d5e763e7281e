/*
 * Reads ancillary service entries such as flights, accommodation and car rental that belong to
 * traveller groups and the main voyage, and turns rows into Ancillary objects with a localized
 * name and a URL whose placeholders are filled in. Queries share the SQL pieces from
 * ancillaryColumns, groupInfoJoin and voyageJoin, and readAncillaryItem expects their ZA_ aliases,
 * so any query it reads must select ancillaryColumns. readAncillaryItem hands each URL to
 * localizeUrl. A second route packs one entry into a single '---###---' delimited column with
 * groupAncillarySubquery, which parseAncillaryItem splits by position.
 */
package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;

import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.entity2.GroupAncillary;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;

import static com.velbevik.tools.TextUtils2.emptyIfNull;
import static com.velbevik.tools.TextUtils2.isBlank;

public final class AncillaryInfo{

    public String name;
    /**
     * Holds an ARGB int from Color.parseColor, or 0 when the stored value is blank or shorter than
     * two characters.
     */
    public int color;
    public String symbol;
    /**
     * The only field that equals and hashCode look at.
     */
    public int ancillaryId;

    /**
     * Builds an in-memory cursor with the columns _id, url, ancillary_type, title and icon. When a
     * main voyage (zismain=1) exists, its group decides which links join. When none exists, the
     * join falls back to the group of the user whose share id is bound to the ? parameter. Rows
     * are ordered by zgroupinfo.zuser descending, then flights, accommodation, car_rental,
     * airport_transfer and insurance ahead of the other types. On failure the rows read so far are
     * returned, so the result is never null.
     */
    public static Cursor getGroupAncillaries(DatabaseAccess db) {
        final String columns[] = {"_id", "url" , "ancillary_type" , "title" , "icon"};
        final MatrixCursor matrixCursor = new MatrixCursor(columns);
        try (final Cursor ct = db.rawQuery("select " + ancillaryColumns(false) +
                " from zgroupinfo   left join zvoyage on zvoyage.zismain=1  " + groupInfoJoin(db.context) +" LEFT JOIN ZGROUPANCILLARY" +
                " ON case when ifnull(zvoyage.zidmtrip,-1)==-1 then ZGROUPANCILLARY.zgroupid = groupinfouser.zgroupid" +
                " else ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  end " +
                " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary" +
                " and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                " where " +
                " ( (zgroupinfo.zgroupid>0 and zvoyage.ZGROUPID>0  and zgroupinfo.zgroupid=zvoyage.ZGROUPID) or ifnull(zvoyage.zidmtrip,-1)== -1 and zgroupinfo.zuser=?  )" +
                " AND    zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others')" +
                " order by  zgroupinfo.zuser desc, case when zancillary.ztype='flights'  then 1 else 10 end asc  " +
                ",case when zancillary.ztype='accommodation'  then 2 else 10 end asc  " +
                ",case when zancillary.ztype='car_rental'  then 3 else 10 end asc  " +
                ",case when zancillary.ztype='airport_transfer'  then 4 else 10 end asc  " +
                ",case when zancillary.ztype='insurance'  then 5 else 10 end asc "
                , new String[]{String.valueOf(AppSettings.getShareId(db.context))})) {
            // The resource statement closes ct; the null check covers rawQuery yielding no cursor.
            while (ct !=null && ct.moveToNext()) {
                // An empty locationName leaves the ---destination--- placeholder empty in the URL.
                final Ancillary ancillary = readAncillaryItem("", db, ct);

                matrixCursor.addRow(new Object[]{ancillary.id  , ancillary.url , ancillary.ancillary_type , ancillary.name , ancillary.symbol});
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return  matrixCursor;
    }

    /**
     * Produces the column list that every readAncillaryItem caller must select. Ancillary fields
     * get the ZA_ prefix, plus CURRENT_TRAVEL_GROUP_ID, USER_GROUP_ID, an office/corporate pair
     * and the group contacts. With groupSedOnTravelGroup true, a null zvoyage.zgroupid falls back
     * to the group of the voyage with the highest zidmtrip; otherwise it stays as joined. The
     * query must join zvoyage and the alias groupinfouser, because these expressions refer to
     * both.
     */
    private static String ancillaryColumns(boolean groupSedOnTravelGroup) {
        return  " zancillary.zidmtrip as  ZA_ZIDMTRIP" +
                ",  zancillary.ZURLTRANSLATIONS as  ZA_ZURLTRANSLATIONS " +
                ", ZANCILLARY.ZURL as  ZA_ZURL" +
                ",  zancillary.ZTRANSLATIONS as  ZA_ZTRANSLATIONS" +
                ",  zancillary.ZNAME as  ZA_ZNAME" +
                ",  zancillary.ZURLISTEMPLATE as  ZA_ZURLISTEMPLATE" +
                ",  zancillary.ZAFFILIATE_ID as  ZA_ZAFFILIATE_ID" +
                ",  zancillary.ZAFFILIATE_SUB_ID as  ZA_ZAFFILIATE_SUB_ID" +
                ",  zancillary.ZTYPE as  ZA_ZTYPE" +
                ",  zancillary.ZSYMBOL as  ZA_ZSYMBOL" +
                (groupSedOnTravelGroup? ",  (coalesce(zvoyage.zgroupid,( " +
                 " SELECT zvoyage.ZGROUPID " +
                  "             FROM zvoyage " +
                  "           order by zvoyage.zidmtrip desc limit 1) "+
                  ")) ":",zvoyage.zgroupid") +
                " AS CURRENT_TRAVEL_GROUP_ID" +
                " ,  groupinfouser.zgroupid   AS USER_GROUP_ID " +

                ",(" +
                "           SELECT  coalesce(GROUPINFO.ZOFFICEID,' ')  ||'---###---' || coalesce(GROUPINFO.ZCORPORATEID,' ') " +
                 "             FROM ZGROUPINFO GROUPINFO " +
                  "           WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid " +
                   "            LIMIT 1 " +
                    " ) AS  ZCORPORATEID_ZCORPORATEID , "+
                    "coalesce((" +
                    "           SELECT  GROUPINFO.ZGROUPCONTACTS" +
                    "             FROM ZGROUPINFO GROUPINFO " +
                    "           WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid " +
                    "            LIMIT 1 " +
                    " ), groupinfouser.ZGROUPCONTACTS) "+
                    " as  ZGROUPINFO_ZGROUPCONTACTS"
                ;
    }

    /**
     * Left-joins the current user's group row under the alias groupinfouser, with the share id
     * written into the SQL text as a value.
     */
    private static String groupInfoJoin(Context context) {
        return " left join zgroupinfo groupinfouser on  groupinfouser.zuser = " +  AppSettings.getShareId(context);
    }

    /**
     * Adds the main voyage and the user's group. Rows still appear when no main voyage exists,
     * with the zvoyage columns null.
     */
    private static String voyageJoin(Context context) {
        return " left join zvoyage on zvoyage.zismain = 1 "
                + groupInfoJoin(context);
    }

    /**
     * Maps the current row, selected with ancillaryColumns, to an Ancillary. Name and URL come
     * first from JSON translation maps keyed by the locale's language code, and fall back to
     * ZA_ZNAME and ZA_ZURL when the translation is missing or blank. For example, {"fr":"Vols"}
     * gives "Vols" for fr, while for de optString returns "" and the plain name is used. Malformed
     * JSON throws JSONException to the caller, whose catch logs it.
     */
    private static Ancillary readAncillaryItem(String locationName, DatabaseAccess db, Cursor ct) throws JSONException {
        final Ancillary ancillary = new Ancillary();
        final String lang = AppSettings.getInstance(db.context).locale.getLanguage();

        if (!TextUtils2.isBlank(lang)) {
            String v = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZTRANSLATIONS")));
            if (!TextUtils2.isBlank(v)) {
                ancillary.name = new JSONObject(v).optString(lang);
            }

            v = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZURLTRANSLATIONS")));
            if (!TextUtils2.isBlank(v)) {
                ancillary.url = new JSONObject(v).optString(lang);
            }
        }

        if (isBlank(ancillary.name)) {
            ancillary.name = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZNAME")));
        }

        if (isBlank(ancillary.url)) {
            ancillary.url = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZURL")));
        }

        ancillary.affiliateId = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZAFFILIATE_ID")));
        ancillary.affiliateSubId = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZAFFILIATE_SUB_ID")));
        String coorporateId = null;
        String officeId = null;
        final String extraFields = emptyIfNull(ct.getString(ct.getColumnIndex("ZCORPORATEID_ZCORPORATEID")));

        if (!isBlank(extraFields)) {
            final String[] xxx = extraFields.split("---###---");

            // The column joins office id and corporate id with '---###---' and turns a null id
            // into a single space, so a found group splits into two parts. A one-part value leaves
            // both ids null.
            if (xxx.length>1) {
                officeId = xxx[0];
                coorporateId = xxx[1];
            }
        }

        // Placeholders are filled after the translated or fallback URL is chosen, so both get the
        // same substitutions. The affiliate ids must be read before this call.
        if (!isBlank(ancillary.url)) {
            ancillary.url = localizeUrl(ancillary.url, ancillary.affiliateId, ancillary.affiliateSubId, lang, locationName, CurrencyInfo.getLocaleCurrency(db), coorporateId, officeId, db.context);
        }

        ancillary.ancillary_type = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZTYPE")));
        ancillary.symbol = emptyIfNull(ct.getString(ct.getColumnIndex("ZA_ZSYMBOL")));
        // Only the stored value 1 marks the URL as a template; any other number gives false.
        ancillary.urlIsTemplate = ct.getInt(ct.getColumnIndex("ZA_ZURLISTEMPLATE"))==1;
        return ancillary;
    }

    /**
     * Replaces ---name--- placeholders in a URL template with values from the stored traveller
     * info, the locale currency, the group's corporate and office ids, the affiliate ids, the
     * language (en when blank), the URL-encoded destination and the fixed platform android.
     * String.replace leaves a template without a given placeholder unchanged. Missing ids and a
     * missing currency become empty strings.
     */
    private static String localizeUrl(String url, String affiliateId, String affiliateSubId, String language, String destination,
                                      CurrencyInfo localeCurrency, String cid, String oid, Context context) {
        if (TextUtils2.isBlank(url)) {
            return url;
        }

        final TravelerInfo user = AppSettings.getInstance(context).getUserInfo(context);

        url = url.replace("---user_email---", user.getPassportNumber(context)).
                replace("---user_firstname---", user.getDateOfBirth(context)).
                replace("---user_lastname---", user.getPhoneNumber(context)).
                replace("---phone---", user.getRoomType(context));

        // The currency placeholder is removed either way, and is left empty when there is no
        // locale currency name.
        if (localeCurrency != null && !isBlank(localeCurrency.name)) {
            url = url.replace("---currency---", localeCurrency.name);
        } else {
            url = url.replace("---currency---", "");
        }

        String locationText = "";

        try {
            if (!isBlank(destination)) {
                // Encodes as form data, so spaces become '+'; for example, "New York" becomes
                // New+York.
                locationText = URLEncoder.encode(destination, "utf-8");
            }
        } catch (Exception e) {
            // the destination placeholder stays empty when it cannot be encoded
        }

        return url.replace("---acid---", emptyIfNull(cid)).replace("---aoid---", emptyIfNull(oid)).replace("---affiliate_id---", emptyIfNull(affiliateId)).replace("---affiliate_sub_id---", emptyIfNull(affiliateSubId))
                .replace("---language---", TextUtils2.defaultIfBlank(language, "en"))
                .replace("---destination---", locationText)
                .replace("---platform---", "android");
    }

    /**
     * Collects transport-related ancillaries for the main voyage's group, keyed by ancillary_type,
     * so a later row of the same type replaces an earlier one. airport_parking_rental is kept only
     * when destinationId is positive and equals the earliest-starting Plane or Private Flight
     * destination of the main voyage. Each other listed type passes the CASE unconditionally.
     * Returns an empty or partial map on failure and closes the cursor in finally.
     */
    public static HashMap<String, Ancillary> getTransportAncillaries(String destName, int destinationId, DatabaseAccess db) {
        final HashMap<String, Ancillary> map = new HashMap<>();
        Cursor ct = null;

        try {
            ct = db.rawQuery("select " + ancillaryColumns(false) + " from zvoyage" +
                            "   left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid " +
                            " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary" +
                            " and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " + groupInfoJoin(db.context) +
                            " where  zvoyage.zismain=1 " +
                            " AND zancillary.ztype in('airport_transfer', 'baggage_insurance', 'airport_lounge', 'car_service', 'car_service_lyft', 'car_service_uber', 'airport_parking_rental', 'flight_delay_prediction')" +
                            " and case when zancillary.ztype ='airport_parking_rental'" +
                    " then " + destinationId + ">0 and " + destinationId +" =  (select zdestinations.zidmtrip  from zvoyage  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip" +
                    " AND ZDESTINATIONS.ZSHOWINDESTINATION=1 " +
                    "    where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  AND zdestinations. ztransport_type in (  'Plane'  , 'Private Flight') " +
                    " ORDER BY  zdestinations.zstartdate asc   limit 1 ) " +
                    " else 1==1 end ", null);

            while (ct!=null && ct.moveToNext()) {
                // Passing destName lets localizeUrl fill ---destination--- for these links.
                final Ancillary ancillary = readAncillaryItem(destName, db, ct);
                map.put(ancillary.ancillary_type, ancillary);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(ct);
        }

        return map;
    }

    /**
     * Returns the localized, placeholder-filled URL for one ancillary id. The result is an empty
     * string when the id is not positive, no row matches or the query fails. voyageJoin supplies
     * the zvoyage and groupinfouser tables that ancillaryColumns refers to.
     */
    public static String getAncillaryUrl(String destName, DatabaseAccess db, int ancillaryId) {
        Cursor ct = null;
        try {
            if (ancillaryId<=0) {
                return "";
            }

            ct = db.rawQuery(" SELECT" + ancillaryColumns(false)  +
                            " FROM ZANCILLARY " + voyageJoin(db.context) +
                            " WHERE  " +
                            "ZANCILLARY.zidmtrip=" + ancillaryId
                    , (String[]) null);

            if (ct !=null && ct.moveToFirst()) {
                final Ancillary ancillary = readAncillaryItem(destName, db, ct);
                return ancillary.url;

            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(ct);
        }

        return "";
    }

    /**
     * Each element is parsed and saved on its own, and a failing element is logged and skipped. A
     * group link is saved only when shareId is positive. commit() runs after the loop in every
     * case.
     */
    public static void importAncillaries(JSONArray jarr, int shareId, ProgressListener listener, DatabaseAccess dbAccess) {
        AncillaryGroupStore.hasGroupAncillary(shareId, dbAccess);
        Ancillary ancillary;

        for (int i = 0; jarr!=null && i < jarr.length() && (listener == null || listener.isCancelled()) ; i++) {
            try {
                ancillary = BaseRepository.getMapper().readValue(jarr.optString(i, ""), Ancillary.class);
                ancillary.hasCustomIdentity = true;
                IndexImporter.getInstance(dbAccess.context).saveOptionally(ancillary, false);

                if (shareId>0) {
                    IndexImporter.getInstance(dbAccess.context).saveOptionally(new GroupAncillary(shareId, ancillary), false);
                }
            } catch (Exception ex) {
                ExceptionReporter.logException(ex ,false);
            }
        }

        try {
            // A failed commit is logged and not passed on to the caller.
            IndexImporter.getInstance(dbAccess.context).commit();
        } catch (Exception ex) {
            ExceptionReporter.logException(ex ,false);
        }
    }

    /**
     * Returns one ancillary of the given type linked to a positive group. That group is either the
     * current travel group or, when the main voyage is missing or has an id below 1, the user's
     * group. Returns null when none matches or on failure. getCorporateOnly only changes how
     * CURRENT_TRAVEL_GROUP_ID is computed. The WHERE clause uses select-list aliases, which SQLite
     * accepts. field sits inside a quoted SQL literal, so it must not contain a quote.
     */
    public static Ancillary getGroupAncillary(String field, boolean getCorporateOnly, DatabaseAccess dbAccess) {
        Cursor ct = null;
        try {
            ct = dbAccess.rawQuery("select " + ancillaryColumns(getCorporateOnly)+
                            " from ZGROUPANCILLARY  " +
                            " left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary" +
                            " and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " + voyageJoin(dbAccess.context) +
                            " where  zancillary.ztype = '" + field + "' " +
                            " AND ZGROUPANCILLARY.zgroupid>0 " +
                            " AND ( ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID or " +
                            "ZGROUPANCILLARY.zgroupid =USER_GROUP_ID and ifnull(zvoyage.zidmtrip,-1)<1 ) " +
                    " order by" + "  case when CURRENT_TRAVEL_GROUP_ID>0 and ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID then 1 else 0 end ",
                    (String[]) null);
            if (ct != null && ct.moveToFirst()) {
                return readAncillaryItem("", dbAccess, ct);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(ct);
        }

        return null;
    }

    /**
     * Reads the display name, colour and symbol of one ancillary. The name is the translation row
     * for the current language code when one exists, and ZAncillary.zname otherwise. Columns are
     * read by position 0 to 2, matching the select order. Returns null when no row matches or on
     * any Throwable, including Color.parseColor rejecting a malformed colour string.
     */
    public static AncillaryInfo getAncillaryInfo(int ancillaryId, DatabaseAccess db) {
        try {
            final String coalesceName = PoiQueries.coalesceTwo("ANCILLARYTRANSLATION.zname", "ZAncillary.zname");

            final String ancillaryName = " left join ZTRANSLATION ANCILLARYTRANSLATION" +
                    " on  ANCILLARYTRANSLATION.ZMODELTYPE='ancillary' " +
                    " and zancillary.zidmtrip=ANCILLARYTRANSLATION.ZMODELID " +
                    " and ANCILLARYTRANSLATION.zlanguage= " + SqlFragments.languageCodeExpr(AppSettings.getLanguageCode(db.context));

            try (Cursor ct = db.rawQuery(" SELECT " + coalesceName +
                            ", ZAncillary.zcolor" +
                            ", ZAncillary.zsymbol" +
                            "  FROM ZAncillary" +
                            "  left join zguide on zguide.zisselected=1 " + ancillaryName +
                            " WHERE  " +
                            "ZANCILLARY.zidmtrip=" + ancillaryId
                    , null)) {

                if (ct != null && ct.moveToFirst()) {
                    final String colorStr;
                    final String symbolStr;
                    final AncillaryInfo info = new AncillaryInfo();
                    colorStr = ct.getString(1);
                    symbolStr = ct.getString(2);
                    info.symbol = isBlank(symbolStr) ? "" : symbolStr;
                    // A value such as #FF8800 becomes an int colour. Blank or one-character values
                    // map to 0, which is fully transparent.
                    info.color =isBlank(colorStr) || colorStr.length() < 2 ? 0 : Color.parseColor(colorStr);
                    info.ancillaryId = ancillaryId;
                    info.name = ct.getString(0);

                    return info;
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }

        return null;
    }

    /**
     * Builds a correlated scalar subquery for a select that has zvoyage in scope. It packs the id,
     * name, translations JSON, symbol and URL of the first ancillary of type field in the voyage's
     * group into one '---###---' delimited string. A null translation, symbol or URL becomes a
     * single space, so the positions stay fixed. A null id or name makes the whole value null,
     * because SQL concatenation with NULL yields NULL.
     */
    public static String groupAncillarySubquery(String field) {
        String subQuery =
                " ( select " +
                " zancillary.zidmtrip " +
        " ||'---###---' || " +
        "zancillary.zname " +
        " ||'---###---' || coalesce(zancillary.ZTRANSLATIONS,' ') " +
        " ||'---###---' || coalesce(zancillary.zsymbol,' ') " +
        " ||'---###---' || coalesce(ZANCILLARY.ZURL,' ') " +
        " from ZGROUPANCILLARY " +
                " left join zancillary" +
                " on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary" +
                " and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                " where  zancillary.ztype='" + field + "' " +
                " and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID " +
                " limit 1" +
                " ) ";

        return subQuery;
    }

    /**
     * Performs the same correlated lookup as groupAncillarySubquery but yields only the ancillary
     * id, or null when the voyage's group has no entry of that type.
     */
    public static String ancillaryIdSubquery(String field) {
        String subQuery =
                " ( select " +
                        " zancillary.zidmtrip " +
                " from ZGROUPANCILLARY " +
                " left join zancillary" +
                " on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary" +
                " and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM " +
                " where  zancillary.ztype='" + field + "' " +
                " and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID " +
                " limit 1" +
                " )";

        return subQuery;
    }

    /**
     * Decodes a groupAncillarySubquery value from the named column, returning null when the column
     * is absent or blank. For example, "7---###---Lounge---###--- ---###---L---###--- " gives id
     * 7, name Lounge (the blank translations part is skipped), symbol L and url " ". A non-numeric
     * id or bad JSON is logged and yields null.
     */
    public static Ancillary parseAncillaryItem(String columnName, Cursor cursor, Context context) {
        try {
            final int index = cursor.getColumnIndex(columnName);
            if (index == -1) {
                return null;
            }

            final String composedField = emptyIfNull(cursor.getString(index));
            if (CommonUtils.isBlank(composedField)) {
                return null;
            }

            final String[] xxx = composedField.split("---###---");
            final Ancillary ancillary = new Ancillary();
            ancillary.id = Integer.valueOf(xxx[0]);

            final String lang = AppSettings.getInstance(context).locale.getLanguage();
            String val;

            // With a language set, the translations part is read without a length check. A value
            // with fewer than three parts throws, and the catch turns that into null.
            if (!TextUtils2.isBlank(lang)) {
                val = emptyIfNull(xxx[2]);

                if (!TextUtils2.isBlank(val)) {
                    ancillary.name = new JSONObject(val).optString(lang);
                }
            }

            if (isBlank(ancillary.name)) {
                ancillary.name = emptyIfNull(xxx[1]);
            }

            // Symbol and URL are optional trailing parts, read only when the split produced them.
            if (xxx.length>3) {
                ancillary.symbol = emptyIfNull(xxx[3]);
            }

            if (xxx.length>4) {
                ancillary.url = emptyIfNull(xxx[4]);
            }

            return ancillary;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }

        return null;
    }

    /**
     * Equality uses only ancillaryId, so instances with different names or colours but the same id
     * are equal. hashCode returns that id to stay consistent.
     */
    @Override
    public final boolean equals(Object object) {
        return (object instanceof AncillaryInfo) && (ancillaryId == ((AncillaryInfo)object).ancillaryId);
    }

    @Override
    public final int hashCode() {
        return ancillaryId;
    }
}
