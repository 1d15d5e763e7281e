package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Period type of a day (morning, afternoon, accommodation...), with the item that places it in a
 * period type configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PeriodType extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("is_accommodation")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isAccommodation;

    @JsonProperty("PeriodTypeConfItem")
    public PeriodTypeConfItem periodTypeConfItem;

    /**
     * Imports a period type configuration; blank input does nothing. A positive configuration id
     * first deletes that configuration's items, so only the items of this payload stay.
     */
    public static void saveString(String json, DatabaseDao dao) throws Exception {
        if (TextUtils2.isBlank(json)) {
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        JSONArray periodTypes = jsonObject.optJSONArray(PeriodType.class.getSimpleName());
        int confId = jsonObject.optInt("id");
        if (confId > 0) {
            dao.execSql("delete from ZPERIODTYPECONFITEM where ZPERIODTYPECONF=" + confId);
        }
        for (int i = 0; periodTypes != null && i < periodTypes.length(); i++) {
            dao.saveJson(periodTypes.optString(i, ""), PeriodType.class);
        }
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZPERIODTYPE ( ZNAME,ZISACCOMMODATION,ZIDMTRIP) VALUES (?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        // The conf item is written first, linked to this period type.
        if (periodTypeConfItem != null) {
            periodTypeConfItem.periodType = id;
            dao.updateRecord(periodTypeConfItem, id);
        }
        binder.bindString(1, name);
        binder.bindInt(2, isAccommodation != null && isAccommodation ? 1 : 0);
        binder.bindInt(3, id);
    }
}
