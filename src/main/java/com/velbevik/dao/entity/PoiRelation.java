/*
 * Links one POI to another as a ZPOIRELATION row. importPoiRelations reads the array stored under
 * the class's simple name, "PoiRelation", and passes each element's text to dao.saveJson, which
 * yields rows written through insertSql and bindValues.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PoiRelation extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("poi_id")
    public int poiId;
    @JsonProperty("relation_poi_id")
    public int relationPoiId;

    /**
     * Import related pois
     */
    public static void importPoiRelations(JSONObject json, DatabaseDao dao) throws Exception {
        // A missing or non-array "PoiRelation" entry gives null, and then nothing is imported.
        JSONArray array = json.optJSONArray(PoiRelation.class.getSimpleName());
        for (int pos = 0; array != null && pos < array.length(); pos++) {
            String jsonModel = array.optString(pos, "");
            dao.saveJson(jsonModel, PoiRelation.class);
        }
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        // The binding order differs from the field order: position 1 is ZTOPOI, 2 is ZIDMTRIP and
        // 3 is ZFROMPOI, matching insertSql.
        binder.bindInt(1, relationPoiId);
        binder.bindInt(2, id);
        binder.bindInt(3, poiId);
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZPOIRELATION ( " +
            "ZTOPOI," +
            "ZIDMTRIP," +
            "ZFROMPOI) " +
            "VALUES (?,?,?)";
    }
}
