/*
 * Holds region types for ZREGIONTYPE, either read from JSON or, for city areas, built in code by
 * createCityAreaType.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CityType extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("product_sku")
    public String productSku;

    @JsonProperty("name")
    public String name;


    public CityType() {
        super();
    }

    /**
     * Each call returns a new, unsaved object. CityArea.bindValues reads only its id, which it
     * stores as ZREGIONTYPE.
     */
    public static CityType createCityAreaType() {
        CityType cityAreaType = new CityType();
        cityAreaType.productSku = "city_area";
        // This id is what every city area is stored with as its region type, so changing it
        // changes the type of the areas written afterwards.
        cityAreaType.id = 6;
        cityAreaType.name = "City area";
        return cityAreaType;
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        stat.bindString(1, productSku);
        stat.bindString(2, name);
        stat.bindInt(3, id);
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZREGIONTYPE ( ZSKU,ZNAME,ZIDMTRIP) VALUES (?,?,?)";
    }
}
