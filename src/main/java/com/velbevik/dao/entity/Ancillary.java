/*
 * Maps an ancillary offer from JSON onto a row of ZANCILLARY through one of two insert-or-replace
 * statements, and binds its values in the matching placeholder order. When hasCustomIdentity is
 * set and sourceId is not positive, ZSOURCETYPE is not bound. Instead it is copied by subquery
 * from an existing row with the same ZIDMTRIP and ZISCUSTOM; otherwise sourceId is bound directly.
 * insertSql, bindValues and variantKey all test that same condition, so a change to it must be
 * made in all three or the placeholders and bound values fall out of step.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.HexCharUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import java.util.HashMap;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ancillary extends DbRecord
{
    @JsonProperty("id") public int id;
    @JsonProperty("name") public String name;
    @JsonProperty("url") public String url;
    /**
     * The server sends this flag as a number and the deserializer turns it into a Boolean; when it
     * is absent it stays null and is bound as 0.
     */
    @JsonProperty("url_is_template")  @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean urlIsTemplate;
    @JsonProperty("url_translations") public HashMap<String, String> url_translations;
    @JsonProperty("symbol") public String symbol;
    @JsonProperty("translations") public HashMap<String, String> translations;
    @JsonProperty("color_from") public String colorFrom;
    @JsonProperty("product_sku") public String productSku;
    @JsonProperty("affiliate_id") public String affiliateId;
    @JsonProperty("affiliate_sub_id") public String affiliateSubId;
    @JsonProperty("affiliate_field_label") public String affiliate_field_label;
    @JsonProperty("subject_id") public int subjectId;
    @JsonProperty("ancillary_type") public String ancillary_type;
    @JsonProperty("source_id") public int sourceId;
    @JsonProperty("is_custom")  @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean is_custom;

    @JsonIgnoreProperties @JsonProperty("has_sub_id") public Boolean hasSubId;

    /**
     * Together with a non-positive sourceId this selects the statement shape that copies
     * ZSOURCETYPE from an existing row.
     */
    public boolean hasCustomIdentity = false;

    @Override
    public final String insertSql(){
        if(hasCustomIdentity && sourceId<=0){
            // Eighteen placeholders: the first two feed the subquery (id, then the custom flag)
            // and the remaining sixteen follow the column list from ZSYMBOL onward.
            return "insert or replace into ZANCILLARY ( ZSOURCETYPE"+
                    ",ZSYMBOL"+
                    ",ZCOLOR"+
                    ",ZPRODUCT_SKU"+
                    ",ZNAME"+
                    ",ZAFFILIATE_SUB_ID"+
                    ",ZIDMTRIP"+
                    ",ZAFFILIATE_ID"+
                    ", ZSUBJECT"+
                    ",ZURLISTEMPLATE"+
                    ",ZURL"+
                    ",ZISCUSTOM"+
                    ",ZTYPE"+
                    ",ZURLTRANSLATIONS"+
                    ",ZTRANSLATIONS"+
                    ",ZAFFILIATEFIELDLABEL"+
                    ",ZISACTIVE"+
                    ") VALUES ((select ZSOURCETYPE from zancillary where ZIDMTRIP=? and ZISCUSTOM=? ),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
        return "insert or replace into ZANCILLARY ( ZSOURCETYPE"+
                ",ZSYMBOL"+
                ",ZCOLOR"+
                ",ZPRODUCT_SKU"+
                ",ZNAME"+
                ",ZAFFILIATE_SUB_ID"+
                ",ZIDMTRIP"+
                ",ZAFFILIATE_ID"+
                ", ZSUBJECT"+
                ",ZURLISTEMPLATE"+
                ",ZURL"+
                ",ZISCUSTOM"+
                ",ZTYPE"+
                ",ZURLTRANSLATIONS"+
                ",ZTRANSLATIONS"+
                ",ZAFFILIATEFIELDLABEL"+
                ",ZISACTIVE"+
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int i, DatabaseDao dao) throws Exception {
        // Parameter indexes are 1-based and advanced by j++, so every bind must stay in the exact
        // order of the column list that insertSql chose.
        int j = 1;
        if(hasCustomIdentity && sourceId<=0){
            binder.bindInt(j++, id);
            binder.bindInt(j++, Boolean.TRUE.equals(is_custom)? 1:0);
        }else{
            // The direct shape binds sourceId into ZSOURCETYPE as the first value, giving
            // seventeen binds in all.
            binder.bindInt(j++, sourceId);
        }
        String tmp = symbol;
        // A non-blank symbol is parsed as a decimal integer by Integer.valueOf, so a value such as
        // "abc" throws NumberFormatException out of bindValues; the parsed number then goes
        // through HexCharUtils.hexCodeToChar.
        if(!TextUtils2.isBlank(tmp)){
            tmp= HexCharUtils.hexCodeToChar(Integer.valueOf(symbol));
        }else{
            // Fallback icon glyph per ancillary type
            if("airport_transfer".equalsIgnoreCase(ancillary_type)){
                tmp= "i";
            }else if("accommodation".equalsIgnoreCase(ancillary_type)){
                tmp= "\u1009";
            }else if("car_rental".equalsIgnoreCase(ancillary_type)){
                tmp= "d";
            }else if("insurance".equalsIgnoreCase(ancillary_type)){
                tmp= "\u1193";
            }else if("flights".equalsIgnoreCase(ancillary_type)){
                tmp= "+";
            }else if("satisfaction_survey".equalsIgnoreCase(ancillary_type)){
                tmp= "\u1142";
            }else if("others".equalsIgnoreCase(ancillary_type)){
                tmp= "?";
            }else{
                // An unknown or null ancillary_type gets an empty symbol rather than null.
                tmp= "";
            }
        }
        binder.bindString(j++, tmp);
        // The color is made to start with '#': "ff8800" becomes "#ff8800", "#ff8800" is kept as
        // is, and a blank or null value binds an empty string.
        binder.bindString(j++,(!TextUtils2.isBlank(colorFrom)) ? ( colorFrom.startsWith("#") ? colorFrom : "#" +colorFrom ):"");

        binder.bindString(j++, productSku);
        binder.bindString(j++, name);
        binder.bindString(j++, affiliateSubId);
        binder.bindInt(j++,id);
        binder.bindString(j++, affiliateId);
        binder.bindInt(j++, subjectId);
        binder.bindInt(j++, Boolean.TRUE.equals(urlIsTemplate)? 1:0);
        binder.bindString(j++, url);
        binder.bindInt(j++, Boolean.TRUE.equals(is_custom)? 1:0);
        // car_service rows are split by affiliate label, compared case-insensitively, into the
        // ZTYPE values car_service_uber or car_service_lyft; any other label keeps ancillary_type
        // as given.
        if("car_service".equalsIgnoreCase(ancillary_type)){
            if("uber".equalsIgnoreCase(affiliate_field_label)){
                binder.bindString(j++, "car_service_uber");
            }else if("lyft".equalsIgnoreCase(affiliate_field_label)){
                binder.bindString(j++, "car_service_lyft");
            }else{
                binder.bindString(j++, ancillary_type);
            }
        }else{
            binder.bindString(j++, ancillary_type);
        }
        // Translation maps are stored as JSON object text, e.g. {"de":"Name"}; a null map binds
        // null rather than "{}".
        binder.bindString(j++, url_translations!=null ?  new JSONObject(url_translations).toString():null);
        binder.bindString(j++, translations!=null? new JSONObject(translations).toString():null);
        binder.bindString(j++, affiliate_field_label);
        // ZISACTIVE is always written as 1, so saving a record through this path marks it active.
        binder.bindInt(j++, 1);
    }

    /**
     * Returns the class name suffixed with 1 for the subquery shape or 2 for the direct shape, so
     * the two SQL texts get distinct keys.
     */
    @Override public final String variantKey() {
        String variantKey = this.getClass().getName();
        if(hasCustomIdentity && sourceId<=0){
            variantKey = variantKey + 1;
        }else{
            variantKey = variantKey + 2;
        }
        return variantKey;
    }
}
