/*
 * Imports article categories from a JSON payload into ZARTICLECATEGORY. loadFromJson clears the
 * link items of the configuration being imported, then hands each element of the "ArticleCategory"
 * array to db.saveJson as an ArticleCategory. bindValues first stores the nested configuration
 * item, stamped with this category's id, and then binds the category's own columns in the order
 * getSql lists them.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.HexCharUtils;
import com.velbevik.tools.TextUtils2;
import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArticleCategory extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("color_from")
    public String colorFrom;

    @JsonProperty("symbol")
    public String symbol;

    @JsonProperty("ArticleCategoryConfItem")
    public ArticleCategoryConfItem articleCategoryConfItem;


    /**
     * Blank content returns before any JSON is parsed, so nothing is deleted or saved.
     */
    public static void loadFromJson(String content, DatabaseDao db) throws Exception {
        if (TextUtils2.isBlank(content)) {
            return;
        }
        JSONObject jsonObject = new JSONObject(content);
        JSONArray articleCategories = jsonObject.optJSONArray("ArticleCategory");
        // optInt gives 0 when "id" is missing or not a number, so the delete below runs only for a
        // positive configuration id.
        int conf_id = jsonObject.optInt("id");
        if (conf_id > 0) {
            // drop the existing items of this configuration before importing it again
            db.execSql("delete from ZARTICLECATEGORYCONFITEM where ZARTICLECATEGORYCONF=" + conf_id);
        }
        // A missing "ArticleCategory" key makes optJSONArray return null, and the null check ends
        // the loop before its first pass.
        for (int i = 0; articleCategories != null && i < articleCategories.length(); i++) {
            db.saveJson(articleCategories.optString(i, ""), ArticleCategory.class);
        }
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        if (articleCategoryConfItem != null) {
            // The link item is not given its category in JSON, so it must carry this id before
            // db.updateRecord stores it.
            articleCategoryConfItem.articleCategory = id;
            db.updateRecord(articleCategoryConfItem, id);
        }

        // A colour is stored with a leading "#", for example "ff0000" becomes "#ff0000". A blank
        // value is stored as "".
        stat.bindString(1, TextUtils2.isBlank(colorFrom) ? "" : "#" + colorFrom);
        stat.bindInt(2, id);
        stat.bindString(3, name);
        // The symbol must be a decimal number string, because Integer.valueOf throws
        // NumberFormatException on anything else. The number is then passed to
        // HexCharUtils.hexCodeToChar.
        stat.bindString(4, TextUtils2.isBlank(symbol) ? "" : HexCharUtils.hexCodeToChar(Integer.valueOf(symbol)));
        // ZISACTIVE is set to 1 for every category imported here.
        stat.bindInt(5, 1);
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZARTICLECATEGORY ( ZCOLOR,ZIDMTRIP,ZNAME,ZSYMBOL,ZISACTIVE) VALUES (?,?,?,?,?)";
    }
}
