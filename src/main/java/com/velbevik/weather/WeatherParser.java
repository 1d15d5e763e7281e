/*
 * Turns OpenWeatherMap JSON into WeatherData. parseCurrent reads one current-conditions object,
 * and parseList reads an hourly or daily forecast list. Both map the provider's icon code to a
 * one-character glyph through iconCodeToSymbol. parseCurrent is all-or-nothing and returns null if
 * a required section is missing, while parseList returns whatever entries it finished before a
 * failure.
 */
package com.velbevik.weather;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.weather.model.Temperature;
import com.velbevik.weather.model.WeatherData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public final class WeatherParser {

    @Nullable
    public static WeatherData parseCurrent(JSONObject jsonObject) {
        try {
            WeatherData result = new WeatherData();

            // A missing "main" makes optJSONObject return null. The NullPointerException that
            // follows lands in the catch and yields null. A missing key inside a present object
            // gives NaN instead.
            JSONObject mainJson = jsonObject.optJSONObject("main");
            result.temperature = new Temperature(mainJson.optDouble("temp"));
            result.maxTemperature = new Temperature(mainJson.optDouble("temp_max"));
            result.minTemperature = new Temperature(mainJson.optDouble("temp_min"));
            result.humidity = mainJson.optDouble("humidity");

            // Only the first element of the "weather" array is read.
            JSONObject weatherJson = jsonObject.optJSONArray("weather").optJSONObject(0);

            result.description = weatherJson.optString("description");
            result.icon = iconCodeToSymbol(weatherJson.optString("icon"));

            // optLong gives 0 when "dt" is absent.
            result.timestamp = jsonObject.optLong("dt");
            result.valid = true;

            return result;
        } catch (Exception ex) {
            // incomplete data yields no result
        }
        return null;
    }

    /**
     * Codes are compared ignoring case. Day and night get different glyphs only for 01, 02 and 10.
     * An unknown or empty code, which is what optString returns for a missing key, falls back to
     * the "01d" glyph.
     */
    private static String iconCodeToSymbol(String iconCodeString) {
        String icon = "I"; // used when the code is not recognised

        if (iconCodeString.equalsIgnoreCase("01d"))
            icon = "I";
        else if (iconCodeString.equalsIgnoreCase("01n"))
            icon = "N";
        else if (iconCodeString.equalsIgnoreCase("02d"))
            icon = "\"";
        else if (iconCodeString.equalsIgnoreCase("02n"))
            icon = "#";
        else if (iconCodeString.equalsIgnoreCase("03d"))
            icon = "!";
        else if (iconCodeString.equalsIgnoreCase("03n"))
            icon = "!";
        else if (iconCodeString.equalsIgnoreCase("04d"))
            icon = "!";
        else if (iconCodeString.equalsIgnoreCase("04n"))
            icon = "!";
        else if (iconCodeString.equalsIgnoreCase("09d"))
            icon = "$";
        else if (iconCodeString.equalsIgnoreCase("09n"))
            icon = "$";
        else if (iconCodeString.equalsIgnoreCase("10d"))
            icon = "%";
        else if (iconCodeString.equalsIgnoreCase("10n"))
            icon = "&";
        else if (iconCodeString.equalsIgnoreCase("11d"))
            icon = "F";
        else if (iconCodeString.equalsIgnoreCase("11n"))
            icon = "F";
        else if (iconCodeString.equalsIgnoreCase("13d"))
            icon = "9";
        else if (iconCodeString.equalsIgnoreCase("13n"))
            icon = "9";
        else if (iconCodeString.equalsIgnoreCase("50d") || iconCodeString.equalsIgnoreCase("50n"))
            icon = "<";
        return icon;
    }

    @NonNull
    public static ArrayList<WeatherData> parseList(JSONObject jsonObject, WeatherRequestType forecastType) {
        ArrayList<WeatherData> result = new ArrayList<>();
        try {

            // A missing "list" returns an empty list.
            JSONArray listJson = jsonObject.optJSONArray("list");
            if (listJson == null || jsonObject.length() <= 0)
                return result;

            org.mapsforge.geo.GeoPoint pointOfInterest;
            // The location comes from a top-level "coord" if there is one, otherwise from
            // city.coord. That single point is shared by every entry.
            if (jsonObject.has("coord")) {
                JSONObject coordObject = jsonObject.optJSONObject("coord");
                pointOfInterest  = new org.mapsforge.geo.GeoPoint(coordObject.optDouble("lat"), coordObject.optDouble("lon"));
            }
            else {
                JSONObject cityJsonObject = jsonObject.optJSONObject("city");
                JSONObject coordObject = cityJsonObject.optJSONObject("coord");
                pointOfInterest = new org.mapsforge.geo.GeoPoint(coordObject.optDouble("lat"), coordObject.optDouble("lon"));
            }

            // If an entry throws, the loop stops. That entry and all later ones are lost.
            for (int i = 0; i < listJson.length(); i++) {
                JSONObject currObject = listJson.optJSONObject(i);
                WeatherData forecast = new WeatherData(pointOfInterest);

                // HOURLY reads main.temp_max, temp_min and humidity. DAILY reads temp.max,
                // temp.min and a top-level humidity. Any other type sets only the timestamp,
                // description and icon. No entry gets a current temperature.
                if (forecastType == WeatherRequestType.HOURLY) {
                    JSONObject mainJson = currObject.optJSONObject("main");
                    forecast.maxTemperature = new Temperature(mainJson.optDouble("temp_max"));
                    forecast.minTemperature = new Temperature(mainJson.optDouble("temp_min"));
                    forecast.humidity = mainJson.optDouble("humidity");
                }
                else if (forecastType == WeatherRequestType.DAILY) {
                    JSONObject tempJson = currObject.optJSONObject("temp");
                    forecast.maxTemperature = new Temperature(tempJson.optDouble("max"));
                    forecast.minTemperature = new Temperature(tempJson.optDouble("min"));
                    forecast.humidity = currObject.optDouble("humidity");
                }

                forecast.timestamp = currObject.optLong("dt");

                JSONObject weatherJson = currObject.optJSONArray("weather").optJSONObject(0);

                forecast.description = weatherJson.optString("description");
                forecast.icon = iconCodeToSymbol(weatherJson.optString("icon"));

                result.add(forecast);
            }
        }
        catch (Exception ex){
            // keep the entries parsed so far
        }
        return result;
    }

}
