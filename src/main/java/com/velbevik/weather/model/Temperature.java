package com.velbevik.weather.model;

/**
 * A temperature as the weather service gives it (units=imperial, so in Fahrenheit), shown in
 * either unit as a rounded number of degrees.
 */
public final class Temperature {

    private final double fahrenheit;

    public Temperature(double fahrenheit) {
        this.fahrenheit = fahrenheit;
    }

    public String getFahrenheit() {
        return Math.round(fahrenheit) + "°";
    }

    public String getCelsius() {
        return Math.round((fahrenheit - 32) * 5 / 9) + "°";
    }
}
