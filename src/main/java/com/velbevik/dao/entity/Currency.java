/*
 * Imports currencies from JSON into ZCURRENCY. loadFromJson turns each element of the "Currency"
 * array back into a string and hands it to db.saveJson as a Currency, and bindValues binds each
 * record's columns in the order of getSql.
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
public class Currency extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("long_name")
    public String longName;

    @JsonProperty("symbol")
    public String symbol;

    /**
     * A rate missing from the JSON leaves the primitive at 0.0.
     */
    @JsonProperty("rate")
    public double rate;

    public static void loadFromJson(String content, DatabaseDao db) throws Exception {
        // Blank content returns without parsing anything or touching the database.
        if (TextUtils2.isBlank(content)) {
            return;
        }
        JSONObject jsonObject = new JSONObject(content);
        JSONArray currencies = jsonObject.optJSONArray("Currency");
        // A missing "Currency" key gives null, and the null check ends the loop at once.
        for (int i = 0; currencies != null && i < currencies.length(); i++) {
            db.saveJson(currencies.optString(i, ""), Currency.class);
        }
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        stat.bindInt(1, id);
        // A negative rate is stored as 0.0. For example, -1.5 becomes 0.0 while 1.2 stays 1.2.
        stat.bindDouble(2, Math.max(0.0, rate));
        stat.bindString(3, longName);
        stat.bindString(4, name);
        stat.bindString(5, symbol);
        // ZISACTIVE is set to 1 for every currency imported.
        stat.bindInt(6, 1);
    }

    @Override
    public final String getSql() {
        return " INSERT OR REPLACE into ZCURRENCY (ZIDMTRIP, ZRATE, ZLONGNAME, ZNAME, ZSYMBOL,ZISACTIVE) VALUES (?,?,?,?,?,?) ";
    }

}
