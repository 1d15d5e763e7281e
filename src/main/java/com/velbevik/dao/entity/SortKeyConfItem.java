/*
 * Stores one sort key's settings within a sort key configuration as a ZSORTKEYCONFITEM row. The
 * two flags are nullable and stored as 1 or 0, and setParentId lets the owning sort key supply
 * sortKey.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SortKeyConfItem extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("ascend")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean ascend;
    @JsonProperty("default_sort_key")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean defaultSortKey;
    @JsonProperty("sort_key_conf_id")
    public int sortKeyConfId;
    @JsonProperty("sortKey")
    public int sortKey;

    @Override
    public final String insertSql() {
        return "insert or replace into ZSORTKEYCONFITEM ( " +
            "ZASCEND," +
            "ZSORTKEY," +
            "ZDEFAULTKEY," +
            "ZSORTKEYCONF," +
            "ZIDMTRIP" +
            ") VALUES (?,?,?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        // A null or false flag binds 0 and only true binds 1. The same rule applies to
        // defaultSortKey.
        binder.bindInt(1, ascend != null && ascend ? 1 : 0);
        binder.bindInt(2, sortKey);
        binder.bindInt(3, defaultSortKey != null && defaultSortKey ? 1 : 0);
        binder.bindInt(4, sortKeyConfId);
        binder.bindInt(5, id);
    }

    /**
     * Overwrites any sortKey read from JSON, so the id supplied as parent is the one stored in
     * ZSORTKEY.
     */
    @Override
    public final void setParentId(int sortKey) {
        this.sortKey = sortKey;
    }
}
