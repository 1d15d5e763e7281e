/*
 * Ways a weather request can name its place; WeatherClient builds its query from this.
 */
package com.velbevik.weather;

public enum LocationType {
    COORDINATES,
    CITY_NAME,
    ZIP_CODE
}
