/*
 * Imports tags from JSON into ZTAG. importTags clears one tag configuration's ZTAGCONFITEM rows
 * and passes each tag entry to dao.saveJson. When a Tag is bound, any nested TagConfItem first
 * gets the tag's id and goes to dao.updateRecord, before the three ZTAG parameters are filled.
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
public class Tag extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("product_sku")
    public String productSku;

    @JsonProperty("name")
    public String name;

    @JsonIgnoreProperties
    @JsonProperty("parent_id")
    public int parentId;

    /**
     * The nested config link is null when the JSON has no "TagConfItem" object, and bindValues
     * then writes only the tag row.
     */
    @JsonProperty("TagConfItem")
    public TagConfItem tagConfItem;

    @Override
    public final String insertSql() {
        return "insert or replace into ZTAG ( ZSKU,ZNAME,ZIDMTRIP) VALUES (?,?,?)";
    }

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {
        int idx = 1;

        if (tagConfItem != null) {
            // The link's tag field is overwritten with this tag's id, so the link row points at
            // the tag being written.
            tagConfItem.tag = id;
            dao.updateRecord(tagConfItem, id);
        }


        //ZSKU
        stmt.bindString(idx++, productSku);

        //ZNAME
        stmt.bindString(idx++, name);

        //ZIDMTRIP
        stmt.bindInt(idx++, id);
    }

    /**
     * Blank input does nothing. When the top-level "id" is positive, that config's ZTAGCONFITEM
     * rows are removed first. Each non-null "Tag" entry is then passed as JSON to dao.saveJson
     * with Tag.class.
     */
    public static void importTags(final String jsonInput, final DatabaseDao dao) throws Exception {
        if (TextUtils2.isBlank(jsonInput)) {
            return;
        }

        final JSONObject jo = new JSONObject(jsonInput);
        final JSONArray tags = jo.optJSONArray("Tag");
        // A missing or non-numeric "id" gives 0 and skips the delete.
        final int tagConfId = jo.optInt("id");

        //remove old delete if already exists ID
        if (tagConfId > 0) {
            // Runs before the loop, so this config's links that are absent from the new input are
            // not kept.
            dao.execSql("delete from ZTAGCONFITEM where ZTAGCONF=" + tagConfId);
        }

        for (int idx = 0; tags != null && idx < tags.length(); idx++) {
            JSONObject row = tags.optJSONObject(idx);
            if (null == row) {
                continue;
            }
            dao.saveJson(row.toString(), Tag.class);
        }
    }
}
