/*
 * Holds the map bounds of a city, city area or guide and writes them to ZBOUNDINGBOX. Coordinates
 * and zoom levels are kept as strings and bound as read. An owner marks itself before saving: City
 * sets city, CityArea sets cityArea and clears city, and setGuide sets guide. bindValues turns
 * whichever owner is set first into a pair of model type and model id.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class BoundingBox extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("city")
    public int city;

    @JsonProperty("guide")
    public int guide;

    @JsonProperty("cityArea")
    public int cityArea;

    @JsonProperty("lat_max")
    public String latMax;

    @JsonProperty("lat_min")
    public String latMin;

    @JsonProperty("zoom_max")
    public String zoomMax;

    @JsonProperty("zoom_min")
    public String zoomMin;

    @JsonProperty("lon_max")
    public String lonMax;

    @JsonProperty("lon_min")
    public String lonMin;

    @JsonProperty("lat_city_center")
    public String latCityCenter;

    @JsonProperty("lon_city_center")
    public String lonCityCenter;

    @JsonProperty("skobbler_package_name")
    public String skobblerPackageName;

    public BoundingBox() {
        super();
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {

        // The bind positions follow the column list in getSql, not the field order, so changing
        // one means changing the other.
        stat.bindString(1, zoomMax);
        stat.bindString(2, lonMax);
        stat.bindString(3, lonCityCenter);

        stat.bindString(4, latMin);
        stat.bindInt(5, id);
        stat.bindString(6, latCityCenter);

        stat.bindString(7, latMax);
        stat.bindString(8, skobblerPackageName);
        stat.bindString(9, lonMin);
        stat.bindString(10, zoomMin);

        // the owning model is the first of city, city area or guide that is set
        if (city > 0) {
            // City outranks city area, which outranks guide. For example city 0, cityArea 12 and
            // guide 3 bind "city_area" and 12.
            stat.bindString(11, "city");
            stat.bindInt(12, city);
        } else if (cityArea > 0) {
            stat.bindString(11, "city_area");
            stat.bindInt(12, cityArea);
        } else if (guide > 0) {
            stat.bindString(11, "guide");
            stat.bindInt(12, guide);
        } else {
            // When no owner id is positive, the row is stored with the type "unknow" and the id
            // -1, spelled exactly as the stored value.
            stat.bindString(11, "unknow");
            stat.bindInt(12, -1);
        }
    }

    @Override
    public final void setGuide(int guide) {
        this.guide = guide;
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZBOUNDINGBOX ( ZMAXZOOM,ZMAXLONGITUDE,ZCENTERLONGITUDE, ZMINLATITUDE,ZIDMTRIP,ZCENTERLATITUDE,ZMAXLATITUDE,ZMAPPACKAGE,ZMINLONGITUDE,ZMINZOOM,ZMODELTYPE, ZMODELID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }
}
