/*
 * Maps a user review from JSON onto a row of ZUSERREVIEW through one of four insert-or-replace
 * shapes, chosen by how the reviewed point of interest is identified. poiPrimaryKey comes first,
 * and its shape looks up the POI's ZIDMTRIP, ZIDSHARE and ZIDLOCAL by z_pk. Then come poi and
 * poiIdShare, and otherwise poiIdLocal is stored. Separately, a blank lang replaces its
 * placeholder with a subquery, which removes one bound value. bindValues repeats the same
 * precedence and variantKey encodes both choices, so all three must change together.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.ServerDateApiSerializer;
import com.velbevik.util.DateUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class UserReview extends DbRecord
{
    /**
     * The JSON id lands here and is bound to ZIDSHARE only when it is positive; ZIDMTRIP is not
     * bound from it.
     */
    @JsonProperty("id") public int idShare;
    @JsonProperty("user_id") public int user_id;
    @JsonProperty("name") public String name;
    @JsonProperty("text") public String text;
    @JsonProperty("lang") public String lang;
    @JsonProperty("rating") public float rating;
    @JsonProperty("voyage_id") public int voyage_id;
    @JsonProperty("user_poi_id") public int poiIdShare;

    /**
     * Both timestamps are parsed by ServerDateApiSerializer and passed through
     * DateUtil.millisToSeconds when bound.
     */
    @JsonProperty("created_at")
    @JsonDeserialize(using = ServerDateApiSerializer. class)
    public long createdAt;

    @JsonProperty("updated_at")
    @JsonDeserialize(using = ServerDateApiSerializer. class)
    public long updatedAt;

    /**
     * Attraction from JSON; it is used as ZPOI directly only when poiPrimaryKey is not positive.
     */
    @JsonProperty("Attraction") public int poi;
    /**
     * When positive this takes precedence over poi, poiIdShare and poiIdLocal in both insertSql
     * and bindValues.
     */
    public int poiPrimaryKey;
    public String poiIdLocal;

    @Override public final String insertSql() {
        String langSql = "?";
        if (TextUtils2.isBlank(lang)) {
            // With no lang, the language code comes from the selected guide. It is the user
            // language row if any ZLANGUAGE row has ZUSERLANGUAGE=1, otherwise the guide's default
            // language, and 'en' if the subquery yields null.
            langSql = "COALESCE((select language.zcode from zguide " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"+
                    " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "+
                    " left join ZLANGUAGE LANGUAGE on case when (select ZUSERLANGUAGE from zlanguage where ZUSERLANGUAGE=1 limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP  end "+
                    " where zguide.zisselected=1 ), 'en')";

        }
        if(poiPrimaryKey>0){
            // The three z_pk lookups each need poiPrimaryKey bound separately; if no ZPOI row has
            // that key, the three columns get null.
            return " insert or replace into ZUSERREVIEW ("
                    + " ZCREATEDAT,"
                    + "ZIDMTRIP,"
                    + "ZNAME,"
                    + "ZTEXT,"
                    + "ZLANGUAGE,"
                    + "ZUPDATEDAT,"
                    + "ZPOI,"
                    + "ZPOIIDSHARE,"
                    + "ZPOIIDLOCAL, "
                    + "ZVOYAGEID,"
                    + "ZRATING,"
                    + "ZUSERID,"
                    + "ZIDSHARE"
                    + ") VALUES (?,?,?,?,"+langSql+",?,COALESCE((select zidmtrip FROM zpoi WHERE z_pk=? ), null),COALESCE((select zidshare FROM zpoi WHERE z_pk=? ), null),COALESCE((select zidlocal FROM zpoi WHERE z_pk=? ), null),?,?,?,?"
                    + " )";
        }
        if(poi>0){
            return " insert or replace into ZUSERREVIEW ("
                    + " ZCREATEDAT,"
                    + "ZIDMTRIP,"
                    + "ZNAME,"
                    + "ZTEXT,"
                    + "ZLANGUAGE,"
                    + "ZUPDATEDAT,"
                    + "ZPOI, "
                    + "ZVOYAGEID,"
                    + "ZRATING,"
                    + "ZUSERID,"
                    + "ZIDSHARE"
                    + ") VALUES (?,?,?,?,"+langSql+",?,?,?,?,?,?)";
        }
        if(poiIdShare>0){
            return " insert or replace into ZUSERREVIEW ("
                    + " ZCREATEDAT,"
                    + "ZIDMTRIP,"
                    + "ZNAME,"
                    + "ZTEXT,"
                    + "ZLANGUAGE,"
                    + "ZUPDATEDAT,"
                    + "ZPOIIDSHARE, "
                    + "ZVOYAGEID,"
                    + "ZRATING,"
                    + "ZUSERID,"
                    + "ZIDSHARE"
                    + ") VALUES (?,?,?,?,"+langSql+",?,?,?,?,?,?)";
        }
        // Fallback shape when no POI id is positive: only poiIdLocal identifies the place, and it
        // may be null.
        return " insert or replace into ZUSERREVIEW ("
                + " ZCREATEDAT,"
                + "ZIDMTRIP,"
                + "ZNAME,"
                + "ZTEXT,"
                + "ZLANGUAGE,"
                + "ZUPDATEDAT,"
                + "ZPOIIDLOCAL, "
                + "ZVOYAGEID,"
                + "ZRATING,"
                + "ZUSERID,"
                + "ZIDSHARE"
                + ") VALUES (?,?,?,?,"+langSql+",?,?,?,?,?,?)";
    }





    @Override
    public final void bindValues(ParamBinder binder, int i, DatabaseDao dao) throws Exception {
        // Positions advance with pos++, so a binding order that differs from insertSql's column
        // list shifts every later value into the wrong column.
        int pos = 1;
        binder.bindLong(pos++, DateUtil.millisToSeconds(createdAt));
        // ZIDMTRIP is left unbound
        pos++;
        binder.bindString(pos++, name);
        binder.bindString(pos++, text);
        // This branch binds lang; the else branch is the same minus lang. Example with lang blank
        // and poiPrimaryKey 7: 1 createdAt, 3 name, 4 text, 5 updatedAt, 6 to 8 each 7, 9
        // voyage_id, 10 rating, 11 user_id, 12 idShare.
        if(!TextUtils2.isBlank(lang)){
            binder.bindString(pos++, lang);
            binder.bindLong(pos++, DateUtil.millisToSeconds(updatedAt));
            // The conditions follow insertSql's precedence: poi and poiIdShare are used only when
            // poiPrimaryKey is not positive.
            if(poi>0 && poiPrimaryKey<=0){
                binder.bindInt(pos++, poi);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                // When idShare is not positive, the final ZIDSHARE placeholder is left without a
                // bind.
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }else if(poiIdShare>0 && poiPrimaryKey<=0){
                binder.bindInt(pos++, poiIdShare);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }else if(poiPrimaryKey>0){
                // The same key is bound three times, once for each z_pk subquery.
                binder.bindInt(pos++, poiPrimaryKey);
                binder.bindInt(pos++, poiPrimaryKey);
                binder.bindInt(pos++, poiPrimaryKey);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }else{
                binder.bindString(pos++, poiIdLocal);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }

        }else{
            // With no lang to bind, updatedAt takes the position lang would have used, because the
            // language comes from the SQL subquery.
            binder.bindLong(pos++, DateUtil.millisToSeconds(updatedAt));
            if(poi>0 && poiPrimaryKey<=0){
                binder.bindInt(pos++, poi);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }else if(poiIdShare>0 && poiPrimaryKey<=0){
                binder.bindInt(pos++, poiIdShare);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }else if(poiPrimaryKey>0){
                binder.bindInt(pos++, poiPrimaryKey);
                binder.bindInt(pos++, poiPrimaryKey);
                binder.bindInt(pos++, poiPrimaryKey);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }else{
                binder.bindString(pos++, poiIdLocal);
                binder.bindInt(pos++, voyage_id);
                binder.bindDouble(pos++, rating);
                binder.bindInt(pos++, user_id);
                if(idShare>0){
                    binder.bindInt(pos++, idShare);
                }
            }
        }
    }


    // Identifies which statement shape insertSql() produces
    @Override public final String variantKey() {
        // The first digit is 0 for a blank lang and 1 otherwise. The second is 2, 3, 5 or 4 for
        // primary key, poi, poiIdShare or local id, in insertSql's order. For example, lang "de"
        // with poi 3 and no primary key gives the class name plus "13".
        String variantKey = this.getClass().getName();
        if(TextUtils2.isBlank(lang)){
            variantKey = variantKey + "0";
        }else{
            variantKey = variantKey + "1";
        }
        if(poiPrimaryKey>0){
            variantKey = variantKey + "2";
        }else if(poi>0){
            variantKey = variantKey + "3";
        }else if(poiIdShare>0){
            variantKey = variantKey + "5";
        }else{
            variantKey = variantKey + "4";
        }
        return variantKey;
    }

    /**
     * Two reviews match when their text agrees ignoring case, their ratings are exactly equal and
     * poiIdShare is the same; name, language, user and dates are not compared. A null text on the
     * other review never matches.
     */
    @Override public final boolean equals(Object o) {
        if(o!=null && (o instanceof UserReview)){
            UserReview b = (UserReview)o;

            if(!TextUtils2.emptyIfNull(text).equalsIgnoreCase(b.text)){
                return false;
            }
            if(rating!=b.rating){
                return false;
            }
            if(poiIdShare==b.poiIdShare){
                return true;
            }
        }
        return false;
    }
}
