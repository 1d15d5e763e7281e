/*
 * Stores a key and name in ZSTATIONNAME and finds the city inside the insert itself, through a
 * subquery on the guide whose ZSKU equals sku; with no matching guide or city the subquery yields
 * NULL for the city.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class StationName extends DbRecord {

    /**
     * Has no JSON name, so it is not filled from the "key"/"value" input; it feeds the second
     * parameter, the subquery's ZSKU match.
     */
    public String sku;
    @JsonProperty("key")
    public String key;
    @JsonProperty("value")
    public String name;

    @Override public final String insertSql() {
        return " insert or replace into ZSTATIONNAME ( zkey,zcity,zname) VALUES (?,(SELECT ZCITY.ZIDMTRIP FROM zguide left join zcity on zcity.zguide=zguide.zidmtrip  WHERE zguide.ZSKU = ?),?) ";
    }

    @Override public final void bindValues(ParamBinder stmt, int batch, DatabaseDao dao) throws Exception {
        int idx = 1;
        stmt.bindString(idx++, key);
        stmt.bindString(idx++, sku);
        stmt.bindString(idx++, name);
    }

}
