package com.velbevik.weather.model;

import com.velbevik.weather.LocationType;

import org.mapsforge.geo.GeoPoint;

/**
 * Where weather is asked for: coordinates (the point itself), a city name with its country, or a
 * zip code with an optional country code.
 */
public final class WeatherLocation extends GeoPoint {

    public LocationType type;
    public String query;
    public String country;
    public String countryCode;

    public WeatherLocation() {
        super();
    }
}
