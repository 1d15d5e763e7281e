/*
 * Wraps the journals array of a server JSON response; it defines no SQL and binds nothing, so its
 * own write stores no row.
 */
package com.velbevik.dao.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalList extends DbRecord {
    @JsonProperty("journals")
    public Journal[] journals;

    @Override
    public final String getInsertSql() {
        return null;
    }

    @Override
    public final void writeTo(ParamBinder dbSt, int nullsLbId, DatabaseDao dao) throws Exception {

    }

}
