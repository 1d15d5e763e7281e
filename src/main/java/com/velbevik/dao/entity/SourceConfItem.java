/*
 * Stores how one source type appears within a source configuration as a ZSOURCECONFITEM row.
 * SourceType.bindValues sets sourceType before saving. The two nullable flags are bound only when
 * present.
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
public final class SourceConfItem extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("send_to_mobile")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean sendToMobile;
    @JsonProperty("visible")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean visible;
    @JsonProperty("source_conf_id")
    public int sourceConfId;
    @JsonProperty("sourceType")
    public int sourceType;
    @JsonProperty("position")
    public int position;

    @Override
    public final String insertSql() {
        return "insert or replace into ZSOURCECONFITEM ( " +
            "ZSEND_TO_MOBILE," +
            "ZVISIBLE," +
            "ZSOURCECONF," +
            "ZSOURCETYPE," +
            "ZIDMTRIP," +
            "ZPOSITION" +
            ") VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final void bindValues(ParamBinder binder, int transaction, DatabaseDao dao) throws Exception {
        // A null flag leaves its position unbound here. Otherwise true binds 1 and false binds 0,
        // and the same holds for visible at position 2.
        if (sendToMobile != null) {
            binder.bindInt(1, sendToMobile ? 1 : 0);
        }
        if (visible != null) {
            binder.bindInt(2, visible ? 1 : 0);
        }
        // Positions 3 to 6 are always bound, in the order of the last four columns of insertSql.
        binder.bindInt(3, sourceConfId);
        binder.bindInt(4, sourceType);
        binder.bindInt(5, id);
        binder.bindInt(6, position);
    }
}
