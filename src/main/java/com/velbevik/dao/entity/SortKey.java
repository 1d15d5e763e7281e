/*
 * Imports sort keys into ZSORTKEY along with their configuration items. importSortKeys clears the
 * ZSORTKEYCONFITEM rows of the configuration named by the JSON's top-level id, then saves each
 * sort key through dao.saveJson. Binding a key hands its nested items and its id to
 * dao.updateItems before binding its own three columns.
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
public class SortKey extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("SortKeyConfItem")
    public SortKeyConfItem[] sortKeyConfItem;
    @JsonProperty("key")
    public String key;

    @Override
    public final String insertSql() {
        return "insert or replace into ZSORTKEY ( " +
            "ZNAME," +
            "ZIDMTRIP," +
            "ZSORTKEY" +
            ") VALUES (?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        // Runs before this key's own parameters are bound, with the key's id passed alongside the
        // items.
        dao.updateItems(sortKeyConfItem, id);
        binder.bindString(1, name);
        binder.bindInt(2, id);
        binder.bindString(3, key);
    }

    /**
     * Import sort keys
     */
    public static void importSortKeys(String json, DatabaseDao dao) throws Exception {
        // Blank input returns before the delete, so existing configuration items stay.
        if (TextUtils2.isBlank(json)) {
            return;
        }

        JSONObject jsonObject = new JSONObject(json);
        JSONArray array = jsonObject.optJSONArray(SortKey.class.getSimpleName());
        int mtripId = jsonObject.optInt("id");

        // Only a positive id triggers the delete. With id 0 or no id, the new items are added
        // beside the old ones.
        if (mtripId > 0) {
            String sql = "delete from ZSORTKEYCONFITEM where ZSORTKEYCONF=" + mtripId;
            dao.execSql(sql);
        }

        for (int pos = 0; array != null && pos < array.length(); pos++) {
            String jsonModel = array.optString(pos, "");
            dao.saveJson(jsonModel, SortKey.class);
        }
    }
}
