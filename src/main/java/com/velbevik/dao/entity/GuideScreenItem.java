/*
 * Imports the screen items of a guide screen configuration from JSON and stores each one as a
 * ZGUIDESCREENITEM row. importScreenItems clears the rows of the configuration named by the
 * top-level id. It then hands each element of the ScreenItem array to dao.saveJson, which
 * deserializes it into this class. writeRow then spreads modelId over four model columns according
 * to modelType.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GuideScreenItem extends DbRecord {
    @JsonProperty("id")
    public int id;
    @JsonProperty("item_name")
    public String itemName;
    @JsonProperty("model_type")
    public String modelType;
    @JsonProperty("model_id")
    public int modelId;
    @JsonProperty("screen_item_conf_id")
    public int screenItemConfId;
    @JsonProperty("position")
    public int position;
    @JsonProperty("section")
    public int section;

    public static void importScreenItems(String jsonContent, DatabaseDao dao) throws Exception {
        // Null or blank input imports nothing and deletes nothing.
        if(TextUtils2.isBlank(jsonContent)){
            return;
        }
        JSONObject object = new JSONObject(jsonContent);
        JSONArray itemsArray = object.optJSONArray("ScreenItem");
        int id = object.optInt("id");
        // A missing or non-positive id (optInt yields 0) skips the delete, so the new rows are
        // added alongside existing ones.
        if(id>0){
            dao.execSql("delete from ZGUIDESCREENITEM where ZSCREENITEMCONF=" + String.valueOf(id));
        }
        // A missing ScreenItem key gives a null array, and the loop does not run.
        for (int i = 0; itemsArray!= null && i < itemsArray.length(); i++) {
            // Each element is handed over as JSON text and saved one at a time.
            dao.saveJson(itemsArray.optString(i, ""), GuideScreenItem.class);
        }
    }

    @Override
    public final void writeRow(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        int i = 1;
        stmt.bindString(i++, itemName);
        stmt.bindInt(i++, screenItemConfId);
        stmt.bindInt(i++, id);
        stmt.bindInt(i++, position);

        // Only the column named by modelType (case-insensitive) receives modelId, and the other
        // three get -1; e.g. type "Category" with modelId 7 binds -1, 7, -1, -1. An unrecognised
        // type leaves all four at -1.
        stmt.bindInt(i++, "Subject".equalsIgnoreCase(modelType)? modelId : -1);
        stmt.bindInt(i++, "Category".equalsIgnoreCase(modelType)? modelId : -1);
        stmt.bindInt(i++, "ArticleCategory".equalsIgnoreCase(modelType)? modelId : -1);
        stmt.bindInt(i++, "Ancillary".equalsIgnoreCase(modelType)? modelId : -1);
        stmt.bindInt(i++, section);
    }

    @Override
    public final String getInsertSql() {
        // ZSPECIFIC takes the item name and ZIDMTRIP the item id, matching the first four binds of
        // writeRow.
        String createTable = "insert or replace into ZGUIDESCREENITEM ( ZSPECIFIC ,ZSCREENITEMCONF, ZIDMTRIP,ZPOSITION, ZSUBJECT,ZCATEGORY, ZARTICLECATEGORY, ZANCILLARY, ZSECTION " +
                ") VALUES (?,?,?,?,?,?,?,?,?)";
        return createTable;
    }
}
