/*
 * Records a POI id together with a guide SKU as one ZEXCLUDEDPOI row. bindValues fills the two
 * placeholders of insertSql in column order, poiId first and then guideSku, and does not use
 * version or db.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ExcludedPoi extends DbRecord {
    public int poiId;
    public String guideSku;


    @Override
    public final String insertSql() {
        return "insert or replace into ZEXCLUDEDPOI ( ZPOIID, ZGUIDESKU ) VALUES ( ? ,? )";
    }

    @Override
    public final void bindValues(ParamBinder binder, int version, DatabaseDao db) throws Exception {
        binder.bindInt(1, poiId);
        binder.bindString(2, guideSku);
    }
}
