package com.velbevik.dao.entity.base;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * The configurations of one city in the guide index, keyed by subject id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CityConfig {
    @JsonProperty("subjects")
    public HashMap<String, ConfigItem> subjects;
}
