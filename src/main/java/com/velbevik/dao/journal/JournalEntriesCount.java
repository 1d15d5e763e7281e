/*
 * Holds the notes, pictures and check_in counts parsed from a journal's entries_count JSON; it has
 * no table of its own, returning null SQL and binding nothing, and Journal stores these counts as
 * JSON text in its own row instead.
 */
package com.velbevik.dao.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class JournalEntriesCount extends DbRecord {

    @JsonProperty("notes")
    public int notes;
    @JsonProperty("pictures")
    public int pictures;
    @JsonProperty("check_in")
    public int check_in;

    @Override
    public final String getInsertSql() {
        return null;
    }

    @Override
    public final void writeTo(ParamBinder dbSt, int nullsLbId, DatabaseDao dao) throws Exception {

    }

}
