/*
 * Maps one configuration item from JSON onto a ZPERIODTYPECONFITEM row. Its periodType is not read
 * from JSON: the owning PeriodType sets it and writes this item before binding its own row.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

/**
 * Places one period type in a period type configuration, at a position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PeriodTypeConfItem extends DbRecord {

    /**
     * Bound last, into ZIDMTRIP, so it is the key that insert or replace matches on.
     */
    @JsonProperty("id")
    public int id;

    @JsonProperty("period_type_conf_id")
    public int periodTypeConfId;

    @JsonProperty("position")
    public int position;

    @JsonProperty("close_add_after_selection")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean closeAddAfterSelection;

    /**
     * Not read from JSON. The owning PeriodType sets it to its own id before writing this item.
     */
    public int periodType;

    @Override
    public final String insertSql() {
        // The column order here fixes the bind positions 1 to 5 used in bindValues.
        return "insert or replace into ZPERIODTYPECONFITEM ( ZPERIODTYPECONF,ZPERIODTYPE,ZPOSITION,ZCLOSEADDAFTERSELECTION,ZIDMTRIP) VALUES (?,?,?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        binder.bindInt(1, periodTypeConfId);
        binder.bindInt(2, periodType);
        binder.bindInt(3, position);
        // A missing closeAddAfterSelection is stored as 0, the same as false.
        binder.bindInt(4, closeAddAfterSelection != null && closeAddAfterSelection ? 1 : 0);
        binder.bindInt(5, id);
    }
}
