/*
 * Maps a JSON graphic entry to one ZGRAPHIC row, with bindValues filling the eight placeholders of
 * insertSql in the same order as its column list.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Graphic extends DbRecord {
    @JsonProperty(value = "id")
    public int id;
    @JsonProperty(value = "city")
    public int city;
    @JsonProperty(value = "copyright")
    public String copyright;
    @JsonProperty(value = "copyright_owner")
    public String copyrightOwner;
    @JsonProperty(value = "real_path")
    public String realPath;
    @JsonProperty(value = "image_path")
    public String imagePath;
    @JsonProperty(value = "permalink")
    public String permalink;
    @JsonProperty(value = "uri")
    public String uri;
    /**
     * Stored in ZTIMESTAMP as the same long value, without conversion.
     */
    @JsonProperty(value = "updated_timestamp")
    public long updatedTimestamp;

    @Override
    public final String insertSql() {
        return "insert or replace into ZGRAPHIC ( ZCOPYRIGHT,ZCOPYRIGHTOWNER,  ZIMAGEFILENAME, ZIDMTRIP,ZPERMALINK,ZTIMESTAMP,ZURI,ZISSYNC) VALUES (?,?,?,?,?,?,?,? )";
    }

    @Override
    public final void bindValues(ParamBinder binder, int version, DatabaseDao db) throws Exception{

        binder.bindString(1, copyright);
        binder.bindString(2, copyrightOwner);
        // realPath, not imagePath, goes into ZIMAGEFILENAME.
        binder.bindString(3, realPath);
        // The JSON id is stored in ZIDMTRIP.
        binder.bindInt(4, id);
        binder.bindString(5, permalink);
        binder.bindLong(6, updatedTimestamp);
        binder.bindString(7, uri);
        // Every inserted or replaced row gets ZISSYNC 0, so replacing an existing graphic resets
        // that column.
        binder.bindInt(8, 0);
    }
}
