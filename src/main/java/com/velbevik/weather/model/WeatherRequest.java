package com.velbevik.weather.model;

import com.velbevik.weather.WeatherRequestType;

/**
 * What to fetch (current conditions or a forecast), where, and in which language.
 */
public final class WeatherRequest {

    public WeatherLocation location;
    public WeatherRequestType type;
    /** Language code for the descriptions, or null for the service's default. */
    public String language;

    public WeatherRequest(WeatherLocation location, WeatherRequestType type) {
        this.location = location;
        this.type = type;
    }
}
