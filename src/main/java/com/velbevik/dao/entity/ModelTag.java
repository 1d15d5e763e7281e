/*
 * Turns one JSON tag link into a ZMODELTAG row. insertSql supplies the statement, and bindValues
 * fills its five parameters in column order, turning the "attraction" value into a model id and
 * type pair.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ModelTag extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("tag_id")
    public int tagId;

    @JsonProperty("attraction")
    public int poi;

    @Override
    public final String insertSql() {
        return "insert or replace into ZMODELTAG (ZIDMTRIP,ZTAG,ZMODELID,ZMODELTYPE,ZMODELIDSHARE) VALUES (?,?,?,?,?)";
    }

    @Override
    public final void setPoi(int id) {
        this.poi = id;
    }

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {
        // Each bind advances idx, so the order of binds must match the column list in insertSql.
        int idx = 1;

        //ZIDMTRIP
        stmt.bindInt(idx++, id);

        //ZTAG
        stmt.bindInt(idx++, tagId);

        //ZMODELID
        if (poi > 0) {
            stmt.bindInt(idx++, poi);
            stmt.bindString(idx++, "poi");
        } else {
            // When poi is not positive, for example 0 from a missing "attraction" key, the model
            // id is -1 and the type is "unknow"; ZMODELIDSHARE is -1 in both cases.
            stmt.bindInt(idx++, -1);
            stmt.bindString(idx++, "unknow");
        }

        //ZMODELIDSHARE
        stmt.bindInt(idx++, -1);
    }

}
