/*
 * Holds the four fields of one GuideColorKey JSON entry. As a DbRecord it contributes no SQL of
 * its own: insertSql yields null and bindValues leaves every placeholder untouched.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuideColorKey extends DbRecord {
    @JsonProperty(value = "id")
    public int id;
    @JsonProperty(value = "color_key_id")
    public int colorKeyId;
    @JsonProperty(value = "default_key")
    public String defaultKey;
    @JsonProperty(value = "color")
    public String color;

    @Override
    public final String insertSql() {
        // no insert statement for this record
        return null;
    }

    @Override
    public final void bindValues(ParamBinder binder, int version, DatabaseDao db) throws Exception{
    }
}
