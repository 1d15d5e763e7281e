/*
 * Which forecast a request wants; it selects both WeatherClient's endpoint and the JSON layout
 * WeatherParser reads.
 */
package com.velbevik.weather;

public enum WeatherRequestType {
    CURRENT, HOURLY, DAILY
}
