package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

/**
 * One guide picture of a POI, stored in ZPICTURE. Poi.bindValues points it at its POI and takes
 * the one with the lowest position as the POI's poster.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Picture extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("attraction")
    public int poi;

    @JsonProperty("position")
    public int position;

    @JsonProperty("image_file_name")
    public String imageFileName;

    @JsonProperty("latitude")
    public double latitude;

    @JsonProperty("longitude")
    public double longitude;

    @JsonProperty("copyright")
    public String copyright;

    @JsonProperty("copyright_owner")
    public String copyrightOwner;

    /**
     * Positions follow the column order of insertSql.
     */
    @Override
    public final void bindValues(ParamBinder binder, int index, DatabaseDao dao) throws Exception {
        binder.bindInt(1, id);
        binder.bindInt(2, poi);
        binder.bindInt(3, position);
        binder.bindString(4, imageFileName);
        binder.bindDouble(5, latitude);
        binder.bindDouble(6, longitude);
        binder.bindString(7, copyright);
        binder.bindString(8, copyrightOwner);
    }

    @Override
    public final void setPoi(int poi) {
        this.poi = poi;
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZPICTURE ( ZIDMTRIP,ZPOI,ZPOSITION,ZIMAGEFILENAME,ZLATITUDE,ZLONGITUDE,ZCOPYRIGHT,ZCOPYRIGHTOWNER) VALUES (?,?,?,?,?,?,?,?)";
    }
}
