/*
 * Picks the position to ask about, then serves current conditions and a daily forecast from a
 * per-city JSON cache file or from WeatherClient. With no device location, or one outside the
 * city's bounding box, the box center is used instead; without a valid position, the city name is
 * sent as a query. The cache is discarded when its last_fetch entry is missing, older than 120
 * minutes, or older than 30 minutes while the internet is reachable. For coordinate lookups it is
 * also discarded when the stored position lies more than 20000 from the current one by
 * GeoUtils.distanceBetween. Fetched parts are merged into the cache JSON and written back to the
 * same file.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.util.DateUtil;
import com.velbevik.weather.LocationType;
import com.velbevik.weather.WeatherClient;
import com.velbevik.weather.WeatherParser;
import com.velbevik.weather.WeatherRequestType;
import com.velbevik.weather.model.WeatherLocation;
import com.velbevik.weather.model.WeatherRequest;

import org.json.JSONObject;

import java.io.File;

/**
 * Loads the current weather and the forecast for a city, from a cached JSON file
 * while it is still fresh, else from the weather service.
 */
public final class WeatherProvider {
    /**
     * Returns null on any exception, or when a fetch is needed for coordinates but userLocation is
     * null. Otherwise it returns a result whose fields stay null for parts neither cached nor
     * fetched, for example both null offline with no cache. A null mDba skips the bounding-box
     * lookup.
     */
    public static WeatherFragment.WeatherResult loadWeather(Location loc, DatabaseAccess mDba, String cityName, Context mContext) {
        try {
            WeatherFragment.WeatherResult result = new WeatherFragment.WeatherResult();

            JSONObject cache;
            WeatherLocation location = new WeatherLocation();
            // Coordinates are the default; the type switches to ZIP_CODE below only when no valid
            // position was found.
            location.type = LocationType.COORDINATES;
            Location userLocation = loc;
            if (mDba != null) {
                BoundingBox cityPolygon = BoundingBox.selectByGuide(cityName, mDba);
                // The box center replaces the location when there is none or when the device is
                // outside the box. With no box, the given location, possibly null, is kept
                // unchanged.
                if (loc == null || (cityPolygon != null && !cityPolygon.contains(loc.getLatitude(), loc.getLongitude()))) {
                    org.mapsforge.geo.GeoPoint localityCenter = cityPolygon != null ? cityPolygon.getCenter() : null;
                    if (localityCenter != null) {
                        userLocation = new Location(LocationManager.GPS_PROVIDER);
                        userLocation.setLatitude(localityCenter.getLatitude());
                        userLocation.setLongitude(localityCenter.getLongitude());
                    }
                }
            }

            if (GeoUtils.isValidLocation(userLocation)) {
                location.setLatitude(userLocation.getLatitude());
                location.setLongitude(userLocation.getLongitude());
            } else {
                location.type = LocationType.ZIP_CODE;
                location.query = "new_zealand_frogs".equalsIgnoreCase(cityName) ? "new zealand" : cityName;
            }

            WeatherRequest request = new WeatherRequest(location, WeatherRequestType.CURRENT);
            request.language = AppSettings.getInstance(mContext).locale.getLanguage();
            StoragePaths mSpa = StoragePaths.getInstance(mContext);
            // There is one cache file per city and language, so each language keeps its own cached
            // responses.
            String weatherCachePath = mSpa.weatherCachePath(cityName + "_weather_" + request.language);

            File cachedFile = new File(weatherCachePath);
            if (cachedFile.exists()) {
                try {
                    cache = new JSONObject(FileUtil.readFile(weatherCachePath));
                    /* check if the cache is valid */
                    String last_fetch_key = "last_fetch_".concat(String.valueOf(cityName));

                    // optLong gives 0 for a missing or unreadable entry, which takes the else
                    // branch below and deletes the file.
                    long last_fetch = cache.optLong(last_fetch_key);
                    if (last_fetch > 0) {
                        // Both times are turned into milliseconds before DateUtil.secondsBetween,
                        // and dividing that result by 60 gives mins.
                        long lastTime = DateUtil.secondsToMillisOrMinusOne(last_fetch);
                        long nowTime = DateUtil.secondsToMillisOrMinusOne(System.currentTimeMillis() / 1000L);
                        long mins = DateUtil.secondsBetween(lastTime, nowTime) / 60;

                        // An age of 121 or more always clears the cache. From 31 to 120 it clears
                        // only when CommonUtils.hasInternet is true, so a 45-minute-old cache is
                        // kept offline and refetched online. An age of 30 or less is always used.
                        boolean shouldClearCache = mins > 120;
                        if (!shouldClearCache && mins > 30 && CommonUtils.hasInternet(mContext)) {
                            shouldClearCache = true;
                        }

                        if (shouldClearCache) {
                            cache = new JSONObject();
                            new File(weatherCachePath).delete();
                        } else {
                            // City-name lookups use the cached entries directly, while coordinate
                            // lookups first compare the stored position with userLocation.
                            if (location.type == LocationType.ZIP_CODE) {
                                if (cache.has("current_condition_".concat(String.valueOf(cityName)))) {
                                    result.current = WeatherParser.parseCurrent(cache.optJSONObject("current_condition_".concat(String.valueOf(cityName))));
                                }

                                if (cache.has("weather_forcast_".concat(String.valueOf(cityName)))) {
                                    result.forecast = WeatherParser.parseList(cache.optJSONObject("weather_forcast_".concat(String.valueOf(cityName))), WeatherRequestType.DAILY);
                                }
                            } else { // for user saved location
                                boolean existing_location = false;

                                double lat = cache.optDouble("USER_LOCATION_LAT_KEY_".concat(String.valueOf(cityName)));
                                double lon = cache.optDouble("USER_LOCATION_LON_KEY_".concat(String.valueOf(cityName)));
                                if (lat != Double.NaN && lon != Double.NaN) {
                                    org.mapsforge.geo.GeoPoint existing_geoPoint = new org.mapsforge.geo.GeoPoint(lat, lon);
                                    // True when the stored point is more than 20000 from
                                    // userLocation by GeoUtils.distanceBetween. The cache is then
                                    // dropped so the new position gets fresh data.
                                    existing_location = (userLocation != null && GeoUtils.distanceBetween(existing_geoPoint, new org.mapsforge.geo.GeoPoint(userLocation)) > 20000);
                                }
                                if (existing_location) {
                                    cache = new JSONObject();
                                    new File(weatherCachePath).delete();
                                } else {
                                    if (cache.has("current_condition_".concat(String.valueOf(cityName)))) {
                                        result.current = WeatherParser.parseCurrent(cache.optJSONObject("current_condition_".concat(String.valueOf(cityName))));
                                    }

                                    if (cache.has("weather_forcast_".concat(String.valueOf(cityName)))) {
                                        result.forecast = WeatherParser.parseList(cache.optJSONObject("weather_forcast_".concat(String.valueOf(cityName))), WeatherRequestType.DAILY);
                                    }
                                }
                            }
                        }
                    } else {
                        cache = new JSONObject();
                        new File(weatherCachePath).delete();
                    }
                } catch (Exception e) {
                    // An unreadable or unparsable file is handled by starting from an empty cache;
                    // the file is not deleted here.
                    cache = new JSONObject();
                }
            } else {
                cache = new JSONObject();
            }

            new WeatherClient();
            boolean shouldCacheWeather = false;
            // Current conditions are fetched only when none came from the cache and a network is
            // connected. The fetch time stored with them is what the freshness check above reads
            // back.
            if (result.current == null && CommonUtils.isNetworkConnected(mContext)) {
                if (userLocation == null && location.type == LocationType.COORDINATES) {
                    return null;
                }
                request.type = WeatherRequestType.CURRENT;
                JSONObject current = new JSONObject(WeatherClient.fetch(request, mContext));
                cache.put("last_fetch_".concat(String.valueOf(cityName)), System.currentTimeMillis() / 1000L);
                cache.put("current_condition_".concat(String.valueOf(cityName)), current);
                result.current = WeatherParser.parseCurrent(current);
                shouldCacheWeather = true;
            }

            // The forecast is fetched only once current conditions exist. A cached current without
            // a cached forecast fetches just the forecast and keeps the earlier last_fetch time.
            if (result.current != null && result.forecast == null && CommonUtils.isNetworkConnected(mContext)) {
                if (userLocation == null && location.type == LocationType.COORDINATES) {
                    return null;
                }
                request.type = WeatherRequestType.DAILY;
                JSONObject forecast = new JSONObject(WeatherClient.fetch(request, mContext));
                cache.put("weather_forcast_".concat(String.valueOf(cityName)), forecast);
                result.forecast = WeatherParser.parseList(forecast, request.type);
                shouldCacheWeather = true;
            }

            // The cache is written only when something was fetched and current conditions exist.
            // The position is saved so the next call can apply the 20000 distance check.
            if (shouldCacheWeather && result.current != null) {
                cache.put("LANGUAGES_KEY_".concat(String.valueOf(cityName)), request.language);
                if (userLocation != null) {
                    cache.put("USER_LOCATION_LAT_KEY_".concat(String.valueOf(cityName)), userLocation.getLatitude());
                    cache.put("USER_LOCATION_LON_KEY_".concat(String.valueOf(cityName)), userLocation.getLongitude());
                }
                FileUtil.writeTextFile(weatherCachePath, cache.toString());
            }
            return result;
        } catch (Exception e) {
            // Errors from reading, fetching or parsing are logged, and the caller gets null.
            ExceptionReporter.logException(e, false);
        }
        return null;
    }
}
