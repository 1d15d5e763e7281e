/*
 * Holds the translation row for a city area, tagged "city_area". CityTranslation.loadCities copies
 * the area's id into the "CityArea" key before saving it.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CityAreaTranslation extends Translation {

    @JsonProperty("CityArea")
    public int cityArea;

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        bindCommonColumns(stat);
        // The owner id and kind follow the shared columns at positions 4 and 5.
        stat.bindInt(4, cityArea);
        stat.bindString(5, "city_area");
    }
}
