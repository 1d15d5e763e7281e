/*
 * Builds an OpenWeatherMap request URL from a WeatherRequest and downloads the response body. The
 * request type picks the endpoint and the location type picks the query parameters. JSON mode,
 * imperial units, the app id and an optional language are then appended. Returns null when the
 * location is missing or unusable, and when anything throws, in which case it is logged.
 */
package com.velbevik.weather;

import android.content.Context;

import androidx.annotation.Nullable;

import com.velbevik.api.HttpDownloader;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.weather.model.WeatherRequest;

import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

public final class WeatherClient {

    @Nullable
    public static String fetch(WeatherRequest weatherRequest, Context context) {
        try {
            String url = "https://api.openweathermap.org/data/2.5/";
            // The daily endpoint asks for five days through cnt=5.
            if (weatherRequest.type == WeatherRequestType.CURRENT)
                url += "weather?";
            else if (weatherRequest.type == WeatherRequestType.HOURLY)
                url +=  "forecast/hourly?";
            else if (weatherRequest.type == WeatherRequestType.DAILY)
                url += "forecast/daily?cnt=5&";

            if (weatherRequest.location == null)
                return null;

            if (weatherRequest.location.type == LocationType.COORDINATES) {
                if (!GeoUtils.isValidLatLong(weatherRequest.location))
                    return null;
                // Locale.US keeps a decimal point whatever the device locale, with four decimals,
                // as in lat=48.8566&lon=2.3522.
                url += new Formatter(Locale.US).format("lat=%.4f&lon=%.4f", weatherRequest.location.getLatitude(), weatherRequest.location.getLongitude()).toString();
            } else if (weatherRequest.location.type == LocationType.CITY_NAME) {
                if (TextUtils2.isBlank(weatherRequest.location.query) || TextUtils2.isBlank(weatherRequest.location.country))
                    return null;
                // Both parts are required and URL-encoded, so "New York" and "US" give
                // q=New+York,US.
                url += String.format("q=%s,%s", URLEncoder.encode(weatherRequest.location.query, "UTF-8"), URLEncoder.encode(weatherRequest.location.country, "UTF-8"));
            } else if (weatherRequest.location.type == LocationType.ZIP_CODE) {
                // The country code is appended unencoded when present. Otherwise only the encoded
                // query is sent.
                if (!TextUtils2.isBlank(weatherRequest.location.query) && !TextUtils2.isBlank(weatherRequest.location.countryCode))
                    url += String.format("q=%s,%s", URLEncoder.encode(weatherRequest.location.query, "UTF-8"), weatherRequest.location.countryCode);
                else if (!TextUtils2.isBlank(weatherRequest.location.query))
                    url += String.format("q=%s", URLEncoder.encode(weatherRequest.location.query, "UTF-8"));
            } else {
                return null;
            }

            url += "&fbMode=json&units=imperial";

            String applicationId = "YOUR_OPENWEATHERMAP_APP_ID";
            url += "&appid=" + applicationId;

            if (weatherRequest.language != null) {
                url += "&lang=" + weatherRequest.language;
            }

            // Both timeout arguments are 10,000 ms.
            return HttpDownloader.downloadWithTimeout(url, context, false, null, 10 * 1000, 10 * 1000);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return null;
    }


}
