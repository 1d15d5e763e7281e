/*
 * Writes one ZSTREETNAME row from three public string fields, binding key, city and name in the
 * insert's column order.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class StreetName extends DbRecord {

    /**
     * Without JSON annotations, Jackson matches these public fields by their own names, "name",
     * "key" and "city".
     */
    public String name, key, city;

    @Override public final String insertSql() {
        return " insert or replace into ZSTREETNAME ( zkey,zcity,zname) VALUES (?,?,?) ";
    }

    @Override public final void bindValues(ParamBinder stmt, int batch, DatabaseDao dao) throws Exception {
        int idx = 1;
        stmt.bindString(idx++, key);
        stmt.bindString(idx++, city);
        stmt.bindString(idx++, name);
    }

}
