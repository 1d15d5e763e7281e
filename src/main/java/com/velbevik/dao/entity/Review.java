/*
 * Writes a review into ZREVIEW after first saving its nested source record through the DAO.
 * insertSql builds one of four SQL shapes, depending on whether lang is blank and whether poiPk is
 * set. bindValues binds parameters in the matching order, and typeKey gives each shape its own
 * key. When poiPk is set, the three POI columns are copied from the ZPOI row with that primary
 * key.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.ServerDateSerializer;
import com.velbevik.util.DateUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Review extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("text")
    public String text;
    @JsonProperty("Attraction")
    public int poi;
    /**
     * Saved before the review row, with its review field set to this review's id.
     */
    @JsonProperty("ModelSource")
    public Source modelSource;
    @JsonProperty("lang")
    public String lang;
    @JsonProperty("text_count")
    @JsonIgnoreProperties
    public int textCount;
    @JsonProperty("created_at")
    @JsonDeserialize(using = ServerDateSerializer.class)
    public long createdAt;
    @JsonProperty("updated_at")
    @JsonDeserialize(using = ServerDateSerializer.class)
    public long updatedAt;

    /**
     * Together with the next three fields, these carry no explicit JSON name. bindValues uses them
     * to decide which POI reference column is filled.
     */
    public String idLocal;
    public int poiPk;

    public String poiIdLocal;
    public int poiIdShare;

    @Override
    public final String insertSql() {
        String language;
        if (TextUtils2.isBlank(lang)) {
            // Without lang, no placeholder is used for ZLANGUAGE. The subquery takes the language
            // marked ZUSERLANGUAGE=1 if one exists, otherwise the default language of the guide
            // with zisselected=1. It falls back to 'en' when nothing matches.
            language = "COALESCE((select " +
                "language.zcode from zguide  " +
                "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                "left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on case when (select ZUSERLANGUAGE from zlanguage where ZUSERLANGUAGE=1 limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1 " +
                " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " +
                " end " +
                " where zguide.zisselected=1 ), 'en')";
        } else {
            language = "?";
        }

        // The three POI columns become lookups on zpoi by z_pk, each with its own placeholder.
        // When no row has that key they fall back to -1, -1 and ''.
        if (poiPk > 0) {
            return " insert or replace into ZREVIEW (ZIDLOCAL, " +
                "ZCREATEDAT," +
                "ZIDMTRIP," +
                "ZNAME," +
                "ZTEXT," +
                "ZLANGUAGE," +
                "ZUPDATEDAT," +
                "ZPOI," +
                "ZPOIIDSHARE," +
                "ZPOIIDLOCAL) " +
                " VALUES (?,?,?,?,?," +
                language +
                ",?," +
                "COALESCE((select zidmtrip FROM zpoi WHERE z_pk=? ), -1)," +
                "COALESCE((select zidshare FROM zpoi WHERE z_pk=? ), -1)," +
                "COALESCE((select zidlocal FROM zpoi WHERE z_pk=? ), ''" +
                ") )";
        }

        return " insert or replace into ZREVIEW (ZIDLOCAL, " +
            "ZCREATEDAT," +
            "ZIDMTRIP," +
            "ZNAME," +
            "ZTEXT," +
            "ZLANGUAGE," +
            "ZUPDATEDAT," +
            "ZPOI," +
            "ZPOIIDSHARE," +
            "ZPOIIDLOCAL) " +
            " VALUES (?,?,?,?,?," +
            language +
            ",?,?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {

        if (modelSource != null) {
            modelSource.review = id;
            dao.updateRecord(modelSource, id);
        }

        // Indexes are counted instead of fixed because the lang placeholder may be absent. With
        // lang blank: idLocal 1, createdAt 2, id 3, name 4, text 5, updatedAt 6, POI values 7 to
        // 9. With lang set, lang takes 6 and each later value moves one place up.
        int colIndex = 1;

        binder.bindString(colIndex++, idLocal);
        // The timestamps are held in milliseconds and stored in seconds.
        binder.bindLong(colIndex++, DateUtil.millisToSeconds(createdAt));
        binder.bindInt(colIndex++, id);
        binder.bindString(colIndex++, name);
        binder.bindString(colIndex++, text);
        if (!TextUtils2.isBlank(lang)) {
            binder.bindString(colIndex++, lang);
        }
        binder.bindLong(colIndex++, DateUtil.millisToSeconds(updatedAt));

        // One POI reference is used, in this order: poiPk, poi, poiIdShare, poiIdLocal. The unused
        // reference columns get -1 or "".
        if (poi > 0 && poiPk <= 0) {
            binder.bindInt(colIndex++, poi);
            binder.bindInt(colIndex++, -1);
            binder.bindString(colIndex++, "");
        } else if (poiIdShare > 0 && poiPk <= 0) {
            binder.bindInt(colIndex++, -1);
            binder.bindInt(colIndex++, poiIdShare);
            binder.bindString(colIndex++, "");
        } else if (poiPk > 0) {
            // The same primary key is bound three times, once for each zpoi lookup in the poiPk
            // form of insertSql.
            binder.bindInt(colIndex++, poiPk);
            binder.bindInt(colIndex++, poiPk);
            binder.bindInt(colIndex++, poiPk);
        } else {
            binder.bindInt(colIndex++, -1);
            binder.bindInt(colIndex++, -1);
            binder.bindString(colIndex++, poiIdLocal);
        }
    }

    @Override
    public final String typeKey() {
        // The key changes with every distinct SQL shape: lang blank or not, plus the POI reference
        // variant. With lang "fr" and poi 12 it is "com.velbevik.dao.entity.Review13".
        String key = getClass().getName() + (TextUtils2.isBlank(lang) ? 0 : 1);
        // The suffix follows the same precedence as bindValues: 2 marks the lookup form of
        // insertSql, while 3, 4 and 5 all use the direct-binding form.
        if (poiPk > 0) {
            return key + 2;
        }
        if (poi > 0) {
            return key + 3;
        }
        if (poiIdShare > 0) {
            return key + 5;
        }
        return key + 4;
    }
}
