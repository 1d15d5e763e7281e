package com.velbevik.dao.entity.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * A configuration of the guide index: its id, the main file, the file per language and, for a
 * city subject, the POI popularities.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigItem {
    @JsonProperty("id")
    public int id;
    @JsonProperty("main")
    public CachedEntry urlMain;
    @JsonProperty("languages")
    public HashMap<String, CachedEntry> languages;
    @JsonProperty("poi_popularities")
    public CachedEntry poiPopularities;

    /**
     * The file for one language, or null when the config has none.
     */
    public CachedEntry entryFor(String language) {
        return languages != null ? languages.get(language) : null;
    }
}
