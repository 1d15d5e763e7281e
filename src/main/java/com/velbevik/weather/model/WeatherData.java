package com.velbevik.weather.model;

import org.mapsforge.geo.GeoPoint;

/**
 * One weather entry: the current conditions, or one forecast period for a point.
 */
public final class WeatherData {

    public Temperature temperature;
    public Temperature maxTemperature;
    public Temperature minTemperature;
    /** Glyph of the Climacons font. */
    public String icon;
    public String description;
    /** Seconds since the epoch. */
    public long timestamp;
    public double humidity;
    /** True once every field of the current conditions has been read. */
    public boolean valid;
    /** True for the current conditions, false for a forecast entry. */
    public boolean isNow;
    public GeoPoint location;

    /**
     * The current conditions.
     */
    public WeatherData() {
        isNow = true;
    }

    /**
     * A forecast entry for the given point.
     */
    public WeatherData(GeoPoint location) {
        this.location = location;
    }
}
