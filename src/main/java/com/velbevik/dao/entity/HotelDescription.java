/*
 * Stores one hotel description text in one language as a ZHOTELDESCRIPTION row, keyed by
 * attraction and description id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelDescription extends DbRecord {
    @JsonProperty("Attraction")
    public int attraction;
    @JsonProperty("id")
    public int id;
    @JsonProperty("body")
    public String body;
    @JsonProperty("lang")

    public String lang;

    @Override
    public final void writeRow(ParamBinder stmt, int i, DatabaseDao dao) throws Exception {
        // The index argument is ignored; positions are fixed to match ZPOI, ZIDMTRIP, ZBODY and
        // ZLANGUAGE in getInsertSql.
        stmt.bindInt(1, attraction);
        stmt.bindInt(2, id);
        stmt.bindString(3, body);
        stmt.bindString(4, lang);
    }

    @Override
    public final String getInsertSql() {
        String createTable = "insert or replace into ZHOTELDESCRIPTION ( ZPOI,ZIDMTRIP,ZBODY,ZLANGUAGE) VALUES (?,?,?,?)";
        return createTable;
    }
}
