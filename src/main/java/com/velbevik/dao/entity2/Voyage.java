/*
 * Writes a trip to ZVOYAGE with an insert-or-replace whose form depends on whether json is blank.
 * insertSql, variantKey and bindValues make the same test, so the bound values fit the chosen
 * text. Columns the record may not carry are read back from the existing row with the same
 * zidmtrip before it is replaced, which keeps them across updates. Both forms take nineteen bound
 * values.
 */
package com.velbevik.dao.entity2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Voyage extends DbRecord {
    public int tripId;
    public String name;
    public int groupId;
    public int creatorId;
    public String headerUrl;
    public String firstProductSku;
    public Date[] travelDates;
    public String data;
    public String smToken;
    public String identifier;
    public String bookingStatus;
    public String travelType;
    public String json;
    public boolean shouldUpdate;
    public String role;

    @Override
    public final String insertSql() {
        // With blank json, zjson, ZTIMESTAMP, ZUSERUPDATE and ZHASSAFETYSCORES all come from
        // subqueries on the old row. With json present, zjson is bound and only ZTIMESTAMP and
        // ZUSERUPDATE are carried over. A subquery that finds no row yields NULL.
        if (TextUtils2.isBlank(json)) {
            return " insert or replace into ZVOYAGE ( " +
                    "zidmtrip , zname , ZGROUPID , ZHEADERURL , zfirst_product_sku , zstartdate , zenddate " +
                    " , zshouldupdate " +
                    " , ZTRAVELTYPE " +
                    " , ZCREATORID , ZROLE , ZDATA , ZIDENTIFIER , ZSMTOKEN , ZBOOKINGSTATUS " +
                    ", zjson " +
                    ", ZTIMESTAMP " +
                    ", ZUSERUPDATE " +
                    ", ZHASSAFETYSCORES " +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, " +
                    "coalesce((SELECT zjson FROM  ZVOYAGE WHERE zidmtrip  = ?),null)" +
                    ", coalesce((SELECT ZTIMESTAMP FROM  ZVOYAGE WHERE zidmtrip  = ?),null) " +
                    ", coalesce((SELECT ZUSERUPDATE FROM  ZVOYAGE WHERE zidmtrip  = ?),null) " +
                    " , coalesce((SELECT ZHASSAFETYSCORES FROM  ZVOYAGE WHERE zidmtrip  = ?),null)  )";

        } else {
            return " insert or replace into ZVOYAGE ( " +
                    "zidmtrip , zname , ZGROUPID , ZHEADERURL , zfirst_product_sku , zstartdate , zenddate " +
                    " , zshouldupdate " +
                    " , ZTRAVELTYPE " +
                    " , ZCREATORID , ZROLE , ZDATA , ZIDENTIFIER , ZSMTOKEN , ZBOOKINGSTATUS " +
                    ", zjson " +
                    ", ZTIMESTAMP " +
                    ", ZUSERUPDATE " +
                    ", ZHASSAFETYSCORES " +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, " +
                    "coalesce((SELECT ZTIMESTAMP FROM  ZVOYAGE WHERE zidmtrip  = ?),null) " +
                    ", coalesce((SELECT ZUSERUPDATE FROM  ZVOYAGE WHERE zidmtrip  = ?),null) " +
                    " ,?)";
        }
    }

    @Override
    public final String variantKey() {
        // Appends 2 for the blank-json form and 1 for the form that binds json.
        return getClass().getName() + (TextUtils2.isBlank(json) ? "2" : "1");
    }

    @Override
    public final void bindValues(ParamBinder stat, int index, DatabaseDao dao) throws Exception {
        int i = 1;
        stat.bindInt(i++, tripId);
        stat.bindString(i++, name);
        stat.bindInt(i++, groupId);
        stat.bindString(i++, headerUrl);
        stat.bindString(i++, firstProductSku);
        // Dates are stored as epoch milliseconds, with -1 for a missing array or element. A
        // non-null array needs at least two elements, or the indexing throws.
        if (travelDates != null) {
            if (travelDates[0] != null) {
                stat.bindLong(i++, travelDates[0].getTime());
            } else {
                stat.bindLong(i++, -1L);
            }
            if (travelDates[1] != null) {
                stat.bindLong(i++, travelDates[1].getTime());
            } else {
                stat.bindLong(i++, -1L);
            }
        } else {
            stat.bindLong(i++, -1L);
            stat.bindLong(i++, -1L);
        }
        // zshouldupdate is always set to 1, whatever the shouldUpdate field holds.
        stat.bindInt(i++, 1); // should update
        stat.bindString(i++, travelType);
        stat.bindInt(i++, creatorId);
        stat.bindString(i++, role);
        stat.bindString(i++, data);
        stat.bindString(i++, identifier);
        stat.bindString(i++, smToken);
        stat.bindString(i++, bookingStatus);
        // Position 16 is the zjson subquery key in the blank form, or the json text itself
        // otherwise. For tripId 42 and blank json, positions 16 to 19 all get 42, so each subquery
        // reads row 42.
        if (TextUtils2.isBlank(json)) {
            stat.bindInt(i++, tripId);
        } else {
            stat.bindString(i++, json);
        }
        stat.bindInt(i++, tripId);
        stat.bindInt(i++, tripId);
        // Position 19 is the last subquery key in the blank form; otherwise it takes shouldUpdate
        // as 1 or 0.
        if (TextUtils2.isBlank(json)) {
            stat.bindInt(i++, tripId);
        } else {
            stat.bindInt(i++, shouldUpdate ? 1 : 0);
        }
    }

    /**
     * The comparison ignores case, and a null type gives false.
     */
    public static boolean isOrganizedTrip(String type) {
        return "organized_trip".equalsIgnoreCase(type) || "organized_trip_2".equalsIgnoreCase(type);
    }

    /**
     * Names that TextUtils2.isBlank accepts count as default, as does "default" in any casing.
     */
    public static boolean isDefaultName(String name) {
        return TextUtils2.isBlank(name) || "default".equalsIgnoreCase(name);
    }
}
