/*
 * Holds country information for a city in one language and from one source, and stores it in
 * ZCOUNTRYINFO. City.bindValues passes these records to db.updateItems, and the ZCITY column takes
 * each record's own city_id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CountryInfo extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("city_id")
    public int cityId;

    @JsonProperty("source_id")
    public int sourceId;

    @JsonProperty("language_id")
    public int languageId;

    /**
     * The text is stored in ZDATA exactly as read.
     */
    @JsonProperty("data")
    public String data;

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        // The bind positions follow the padded column list in getSql.
        stat.bindInt(1, id);
        stat.bindInt(2, cityId);
        stat.bindInt(3, languageId);
        stat.bindInt(4, sourceId);
        stat.bindString(5, data);
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZCOUNTRYINFO ( ZIDMTRIP  , ZCITY    , ZLANGUAGEID    , ZSOURCEID  , ZDATA ) VALUES (?,?,?,?,?)";
    }
}
