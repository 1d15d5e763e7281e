/*
 * Writes one ZPERIODTYPESUBJECT row from a JSON link between a period type and a subject, binding
 * subject, period type and id in the order of the insert's column list.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class PeriodTypeSubject extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("period_type_id")
    public int periodTypeId;

    @JsonProperty("subject")
    public int subject;

    @Override
    public final String insertSql() {
        return "insert or replace into ZPERIODTYPESUBJECT ( ZSUBJECT,ZPERIODTYPE,ZIDMTRIP) VALUES (?,?,?)";
    }

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {
        int idx = 1;
        // The binds follow the column order, not the field order, so subject goes first because
        // ZSUBJECT leads the column list.
        stmt.bindInt(idx++, subject);
        stmt.bindInt(idx++, periodTypeId);
        stmt.bindInt(idx++, id);
    }

}
