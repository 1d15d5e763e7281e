/*
 * Shows current weather for a titled point. Title, normalized identifier and centre coordinates
 * are kept in the argument bundle, and weather is loaded on a background AsyncTask that hands its
 * result to the inherited showWeather. Both updateLocation and loadWeather return early while the
 * inherited loading flag is set; otherwise they set it and start a WeatherLoadTask. The task gets
 * a Location when the coordinates validate and no argument otherwise. A failed load is logged and
 * delivered to showWeather as null.
 */
package com.velbevik.view.fragment.weather;

import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.CoordinateValidator;

public class WeatherNowFragment extends WeatherFragment {

    public static WeatherNowFragment newInstance(String title, double lat, double lon) {
        WeatherNowFragment fragment = new WeatherNowFragment();
        Bundle args = new Bundle();

        // The background task reads the identifier from "mess", not the raw title under
        // "title_key".
        args.putString("mess", TripHelper.normalizeIdentifier(title));

        args.putString("title_key", title);
        args.putDouble("center_latitude_key", lat);
        args.putDouble("center_longitude_key", lon);
        // This is true here, while the dialog's content fragment stores false under the same key.
        args.putBoolean("WEATHER_SHOW_NOW", true);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * An inner, non-static class, so it can reach the enclosing fragment's getArguments,
     * getContext and showWeather.
     */
    final class WeatherLoadTask extends AsyncTask<Location, Void, WeatherResult> {

        @Override
        protected final WeatherResult doInBackground(Location... params) {
            return fetchWeather(params);
        }

        @Override
        protected final void onPostExecute(WeatherResult result) {
            // Runs on the main thread after doInBackground, including when the result is null
            // after a failure.
            showWeather(result);
        }

        private WeatherResult fetchWeather(Location... params) {

            try {
                // A call with no parameters, as made for invalid coordinates, yields a null
                // location passed to the provider.
                Location loc = params != null && params.length > 0 && params[0] != null ?
                        params[0] : null;
                return WeatherProvider.loadWeather(loc, null,
                        getArguments().getString("mess"), getContext());
            } catch (Exception e) {
                // Returning null instead of rethrowing lets onPostExecute still run and hand the
                // failure to showWeather.
                ExceptionReporter.logException(e, false);
                return null;
            }
        }
    }

    public final void updateLocation(String title, double lat, double lon) {
        // While a load is running the call is dropped entirely, so the new title and coordinates
        // are not stored either.
        if (loading) return;
        loading = true;

        Bundle args = getArguments();
        // Without arguments nothing is persisted, but the load below still uses the passed lat and
        // lon.
        if (args != null) {
            args.putString("mess", TripHelper.normalizeIdentifier(title));
            args.putDouble("center_latitude_key", lat);
            args.putDouble("center_longitude_key", lon);
        }

        if (CoordinateValidator.isValidCoordinate(lat, lon)) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            new WeatherLoadTask().execute(location);
        } else {
            new WeatherLoadTask().execute();
        }
    }

    @Override
    public final void loadWeather() {
        if (loading) return;

        loading = true;

        Bundle args = getArguments();

        // A missing key reads as 0.0, and that value is then checked by the coordinate validator
        // like any other.
        double lat = args.getDouble("center_latitude_key");
        double lon = args.getDouble("center_longitude_key");

        if (CoordinateValidator.isValidCoordinate(lat, lon)) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            new WeatherLoadTask().execute(location);
        } else {
            new WeatherLoadTask().execute();
        }
    }
}
