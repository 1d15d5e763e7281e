package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

/**
 * A city area is stored in ZCITY with the fixed city-area region type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CityArea extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("city")
    public int city;

    @JsonProperty("BoundingBox")
    public BoundingBox boundingBox;


    public CityArea() {
        super();
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        if (boundingBox != null) {
            // A city read with the box would outrank the area in BoundingBox, so it is cleared
            // and the box is stored as owned by this area.
            boundingBox.city = 0;
            boundingBox.cityArea = id;
            db.updateRecord(boundingBox, id);
        }

        // a city area is stored as a city row whose parent region is the given index
        stat.bindString(1, null);
        // Region type id 6 comes from createCityAreaType.
        stat.bindInt(2, CityType.createCityAreaType().id);
        // -1 is stored for both guide and position, and ZSKU is null.
        stat.bindInt(3, -1);
        stat.bindString(4, name);
        stat.bindInt(5, id);
        stat.bindInt(6, -1);
        stat.bindInt(7, entityIndex);
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZCITY ( ZSKU,ZREGIONTYPE,ZGUIDE,ZNAME,ZIDMTRIP,ZPOSITION,ZPARENTREGION) VALUES (?,?,?,?,?,?,?)";
    }
}
