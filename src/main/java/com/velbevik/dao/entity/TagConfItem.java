/*
 * Writes one ZTAGCONFITEM row linking a tag to a tag configuration; when the link is nested in a
 * Tag, Tag.bindValues sets tag to that tag's id first.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TagConfItem extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("tag_conf_id")
    public int tagConfId;

    @JsonProperty("tag")
    public int tag;

    @Override
    public final String insertSql() {
        return "insert or replace into ZTAGCONFITEM ( ZTAGCONF,ZIDMTRIP,ZTAG) VALUES (?,?,?)";
    }

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {
        // Binds configuration, then id, then tag, following the column list rather than the field
        // order.
        int idx = 1;

        //ZTAGCONF
        stmt.bindInt(idx++, tagConfId);

        //ZIDMTRIP
        stmt.bindInt(idx++, id);

        //ZTAG
        stmt.bindInt(idx++, tag);
    }

}
