/*
 * Imports source types into ZSOURCETYPE together with each type's optional configuration item.
 * importSources removes the configuration items of the configuration named by the top-level id,
 * then saves each JSON object of the "Source" array through dao.saveJson. Binding a type writes
 * its configuration item first and then its own four columns.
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
public class SourceType extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("SourceConfItem")
    public SourceConfItem sourceConfItem;

    @JsonProperty("Ancillary")
    public int[] ancillary;

    /**
     * Import sources
     */
    public static void importSources(String json, DatabaseDao dao) throws Exception {

        if (TextUtils2.isBlank(json)) {
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        // The array key is "Source", not the class's simple name as in the other importers.
        JSONArray array = jsonObject.optJSONArray("Source");
        int mtripId = jsonObject.optInt("id");
        if (mtripId > 0) {
            String sql = "delete from ZSOURCECONFITEM where ZSOURCECONF=" + mtripId;
            dao.execSql(sql);
        }

        for (int pos = 0; array != null && pos < array.length(); pos++) {
            // Elements that are not JSON objects give null and are skipped. Each object is turned
            // back into text for saveJson.
            JSONObject model = array.optJSONObject(pos);
            if (model != null) {
                dao.saveJson(model.toString(), SourceType.class);
            }
        }
    }


    @Override
    public final String insertSql() {
        return "insert or replace into ZSOURCETYPE ( " +
            "ZNAME," +
            "ZIDMTRIP," +
            "ZAncillary," +
            "ZISACTIVE" +
            ") VALUES (?,?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        // The item is stamped with this type's id so that its ZSOURCETYPE column points back here.
        if (sourceConfItem != null) {
            sourceConfItem.sourceType = id;
            dao.updateRecord(sourceConfItem, id);
        }

        binder.bindString(1, name);
        binder.bindInt(2, id);
        // Only the first ancillary id is stored: [7, 9] binds 7, while null or an empty array
        // binds -1.
        binder.bindInt(3, ancillary != null && ancillary.length > 0 ? ancillary[0] : -1);
        // ZISACTIVE is always written as 1 for an imported source type.
        binder.bindInt(4, 1);
    }
}
