package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.sqlite.ParamBinder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translation of a city. The JSON key "City" holds the owning city id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CityTranslation extends Translation {

    @JsonProperty("City")
    public int city;


    /**
     * Imports each city's translation and each of its areas' translations. The listener is asked
     * before every city and every area, and its isCancelled() is true while the work may go on (as
     * the download's tasks answer it), so a stopped download stops the work partway. A null
     * listener never stops it.
     */
    public static void loadCities(JSONObject json, DatabaseDao db, ProgressListener listener) throws Exception {
        JSONArray cities = json.optJSONArray("City");
        for (int i = 0; cities != null && i < cities.length() &&
                (listener == null || listener.isCancelled()); i++) {
            JSONObject city = cities.optJSONObject(i);
            if (city != null) {
                JSONObject cityTranslation = city.optJSONObject("CityTranslation");
                if (cityTranslation != null) {
                    // The key "City" matches this class's property, so the city id lands in the
                    // city field.
                    cityTranslation.put("City", city.optInt("id"));
                    db.saveJson(cityTranslation.toString(), CityTranslation.class);
                }
                JSONArray cityAreas = city.optJSONArray("CityArea");
                if (cityAreas != null) {
                    for (int j = 0; j < cityAreas.length() && (listener == null ||
                            listener.isCancelled()); j++) {
                        JSONObject cityArea = cityAreas.optJSONObject(j);
                        if (cityArea != null) {
                            cityTranslation = cityArea.optJSONObject("CityAreaTranslation");
                            if (cityTranslation != null) {
                                // The key "CityArea" matches CityAreaTranslation's property.
                                cityTranslation.put("CityArea", cityArea.optInt("id"));
                                db.saveJson(cityTranslation.toString(), CityAreaTranslation.class);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void bindValues(ParamBinder stat, int entityIndex, DatabaseDao db) throws Exception {
        bindCommonColumns(stat);
        stat.bindInt(4, city);
        stat.bindString(5, "city");
    }
}
