/*
 * Writes a city to ZCITY, after first saving what hangs off it: its bounding box, country infos,
 * city areas and graphics. Each of these except the country infos gets this city's id set on it
 * before it goes to db.updateRecord, so the child rows point back at the city. The country infos
 * go to db.updateItems with the id and keep the city_id they were read with. The city's own
 * columns are bound last, in the order of getSql.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class City extends DbRecord {

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("product_sku")
    public String productSku;

    @JsonProperty("position")
    public int position;

    @JsonProperty("currency_id")
    public int currencyId;

    @JsonProperty("guide_id")
    public int guideId;

    @JsonProperty("city_type_id")
    public int cityTypeId;

    @JsonProperty("BoundingBox")
    public BoundingBox boundingBox;

    @JsonProperty("CityArea")
    public CityArea[] cityArea;

    @JsonProperty("country_infos")
    public CountryInfo[] countryInfo;

    @JsonProperty("Graphic")
    public Graphic[] graphic;


    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        if (boundingBox != null) {
            // Setting city makes BoundingBox.bindValues choose "city" as the model type, ahead of
            // any area or guide it carries.
            boundingBox.city = id;
            db.updateRecord(boundingBox, id);
        }
        if(countryInfo != null) {
            db.updateItems(countryInfo, id);
        }
        if (cityArea != null) {
            // Each element must be non-null, because the loop dereferences it without a check.
            for (int i = 0; i < cityArea.length; i++) {
                cityArea[i].city = id;
                db.updateRecord(cityArea[i], id);
            }
        }
        if (graphic != null) {
            for (int i = 0; i < graphic.length; i++) {
                graphic[i].city = id;
                db.updateRecord(graphic[i], id);
            }
        }
        stat.bindString(1, productSku);
        // The city type id goes into ZREGIONTYPE, the same column in which CityArea rows store the
        // fixed city-area type.
        stat.bindInt(2, cityTypeId);
        stat.bindInt(3, guideId);
        stat.bindString(4, name);
        stat.bindInt(5, id);
        stat.bindInt(6, position);
        stat.bindInt(7, currencyId);
    }

    @Override
    public final String getSql() {
        return "insert or replace into ZCITY ( ZSKU,ZREGIONTYPE,ZGUIDE,ZNAME,ZIDMTRIP,ZPOSITION,ZCURRENCY) VALUES (?,?,?,?,?,?,?)";
    }

}
