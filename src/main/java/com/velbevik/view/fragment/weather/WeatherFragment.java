/*
 * Fragment that shows the current weather and a row of daily forecast tiles for the app's city.
 * onActivityCreated calls loadWeather, which starts a WeatherFragmentLoadTask with the most recent
 * cached location. The task calls WeatherProvider.loadWeather off the UI thread and hands the
 * WeatherResult to showWeather on the UI thread. showWeather fills the title views and builds one
 * tile per entry through createForecastView, or hides the whole view when there is nothing to
 * show. The unit switch reloads through CelsiusToggleListener, and onDestroy nulls the view fields
 * so that a late result is dropped by showWeather's guard.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.weather.model.WeatherData;
import com.velbevik.weather.view.SwitchTemperatureUnitButton;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WeatherFragment extends MtripBaseFragment {
    /**
     * Cleared in the finally block of showWeather, whether drawing succeeded, returned early or
     * threw.
     */
    protected boolean loading = false;

    // main containers
    private TextView iconView;
    private TextView tempView;
    private TextView titleView;
    private ViewGroup forecastContainer;
    private SwitchTemperatureUnitButton unitSwitch;

    /* -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- */

    @Override
    public void onDestroy() {
        // The view references are dropped after the superclass teardown. A load that finishes
        // later finds unitSwitch, iconView or titleView null, and showWeather returns without
        // drawing.
        super.onDestroy();
        unitSwitch = null;
        if (forecastContainer != null) {
            forecastContainer.removeAllViews();
            forecastContainer = null;
        }
        tempView = null;
        iconView = null;
        titleView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.weather_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root stays hidden until showWeather has a current reading or a non-empty forecast to
        // display.
        view.setVisibility(View.GONE);
        iconView = view.findViewById(R.id.weatherIcon);
        // Icons are set as text, so the icon view needs the weather-icon typeface from Typefaces.
        iconView.setTypeface(Typefaces.getClimaconsFont(getContext()));
        tempView = view.findViewById(R.id.weatherTemp);
        titleView = view.findViewById(R.id.titleWeather);
        forecastContainer = view.findViewById(R.id.weatherForcastLL);
        unitSwitch = view.findViewById(R.id.switchTemperatureUnitLL);
        unitSwitch.setTextOn("℃");
        unitSwitch.setTextOff("℉");
        unitSwitch.setVisibility(View.GONE);

        if (unitSwitch != null) {
            // The initial state comes from AppSettings.isCelsius. It is set before the listener is
            // attached, so this setChecked cannot trigger a reload.
            unitSwitch.setChecked(AppSettings.isCelsius(getContext()));
        }

        unitSwitch.setOnCheckedChangeListener(new CelsiusToggleListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, after onViewCreated has bound the view fields.
        loadWeather();
    }

    /* -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- */

    public void loadWeather() {
        // The static appName is read after getInstance, and the returned instance is not used. The
        // city name keys the cache file and its entries in WeatherProvider.
        AppSettings2.getInstance(getContext());
        String cityName = AppSettings2.appName;

        // The recent location may be null. WeatherProvider then falls back to the city's
        // bounding-box center or to the city name.
        new WeatherFragmentLoadTask(this, cityName).execute(LocationCache.getInstance()
                .getRecentLocation());
    }

    /* -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- */

    protected final void showWeather(WeatherResult weather) {
        try {
            // This guard stops drawing once the activity is gone or onDestroy has run; the finally
            // block still clears loading.
            if (isActivityGone() || unitSwitch == null || iconView == null || titleView == null) {
                return;
            }
            View parent = getView();

            // There is nothing to draw when the result is null or has neither current conditions
            // nor forecast entries. That happens, for example, after a failed load or an offline
            // run with no cache, and the root is hidden in that case.
            if (weather == null || (weather.current == null && (weather.forecast == null || weather.forecast.isEmpty()))) {
                if (parent != null) {
                    parent.setVisibility(View.GONE);
                }
                return;
            }

            // Tiles from a previous load are removed, so a reload after a unit change replaces the
            // row instead of appending a second one.
            forecastContainer.removeAllViews();

            Context context = getContext();
            Bundle args = getArguments();
            // showNow comes from the WEATHER_SHOW_NOW argument and defaults to false when the
            // fragment has no arguments.
            boolean showNow = args != null && args.getBoolean("WEATHER_SHOW_NOW", false);

            // showing the current weather in the title
            if (weather.current != null && (!showNow || weather.forecast == null || weather.forecast.isEmpty())) {
                // The title shows current conditions unless showNow is set and forecast tiles
                // exist. In that case current conditions go into the tile row and the title is
                // blanked.
                iconView.setText(weather.current.icon);
                if (AppSettings.isCelsius(context))
                    tempView.setText(weather.current.temperature.getCelsius());
                else
                    tempView.setText(weather.current.temperature.getFahrenheit());
                titleView.setText(TextUtils2.capitalize(weather.current.description));
            } else {
                iconView.setText("");
                tempView.setText("");
                titleView.setText("");
            }
            unitSwitch.setVisibility(View.VISIBLE);

            if (weather.forecast != null && !weather.forecast.isEmpty()) {
                // defaultPadding is 7 converted by CommonUtils.toPixels and is the horizontal gap
                // between tiles. defaultPaddingDp is the card margin dimension in pixels and is
                // used as each tile's bottom margin.
                int defaultPadding = (int) CommonUtils.toPixels(7, getResources().getDisplayMetrics());
                int defaultPaddingDp = (int) getResources().getDimension(R.dimen.md_default_margin_in_card);
                // Pattern E formats the abbreviated day-of-week name in the app locale, which
                // becomes each forecast tile's label.
                SimpleDateFormat sdf = new SimpleDateFormat("E", AppSettings.getLocale(context));

                LinearLayout.LayoutParams llLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llLParams.weight = 1;

                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int forecastCount = weather.forecast.size();
                boolean isCelsius = AppSettings.isCelsius(getContext());

                // With showNow, the separate now_ll block is hidden and the current conditions
                // become tile 0 of the row.
                if (weather.current != null && showNow) {
                    View noww = parent.findViewById(R.id.now_ll);
                    if (noww != null) {
                        noww.setVisibility(View.GONE);
                    }
                    View weatherForcastItemView = createForecastView(context, defaultPadding, defaultPaddingDp, sdf, inflater, forecastCount, isCelsius, 0, weather.current);
                    forecastContainer.addView(weatherForcastItemView);
                }

                // tileOffset shifts forecast tiles by one when the now tile is present, so margins
                // are chosen over the full row. For example, 3 forecast days plus the now tile
                // become indices 1, 2 and 3 of 4, and only index 3 loses its end margin.
                int tileOffset = (weather.current != null && showNow) ? 1 : 0;
                for (int i = 0; i < forecastCount && !isActivityGone() && (forecastContainer != null); i++) {
                    WeatherData weatherData = weather.forecast.get(i);
                    View weatherForcastItemView = createForecastView(context, defaultPadding, defaultPaddingDp, sdf, inflater, forecastCount + tileOffset, isCelsius, i + tileOffset, weatherData);
                    forecastContainer.addView(weatherForcastItemView);
                }
            }
            if (parent != null) {
                parent.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A failure while drawing is logged rather than thrown, and the views are left as far
            // as drawing got.
            ExceptionReporter.logException(e, false);
        } finally {
            loading = false;
        }
    }

    /**
     * Builds one tile with an icon glyph, a temperature text and a day label. A WeatherData with
     * isNow set shows its single temperature and the now string. Other entries show max and min
     * joined by " | ", plus the weekday of timestamp converted from seconds by DateUtil. i and
     * forecastCount only choose the margins.
     */
    private View createForecastView(Context context, int defaultPadding, int defaultPaddingDp, SimpleDateFormat sdf, LayoutInflater inflater, int forecastCount, boolean isCelsius, int i, WeatherData weatherData) {
        // Inflating against forecastContainer without attaching gives the tile layout params
        // generated by that container, which the LinearLayout.LayoutParams cast below relies on.
        View weatherForcastItemView = inflater.inflate(R.layout.weather_forcast_items, forecastContainer, false);
        TextView weatherIcon = ((TextView) weatherForcastItemView.findViewById(R.id.weatherIconTV));
        weatherIcon.setTypeface(Typefaces.getClimaconsFont(context));
        weatherIcon.setText(weatherData.icon);
        if (isCelsius) {
            ((TextView) weatherForcastItemView.findViewById(R.id.temperatureTV)).setText(weatherData.isNow ?
                    weatherData.temperature.getCelsius() : weatherData.maxTemperature.getCelsius() + " | " + weatherData.minTemperature.getCelsius());
        } else {
            ((TextView) weatherForcastItemView.findViewById(R.id.temperatureTV)).setText(weatherData.isNow ?
                    weatherData.temperature.getFahrenheit() : weatherData.maxTemperature.getFahrenheit() + " | " + weatherData.minTemperature.getFahrenheit());
        }

        if (weatherData.isNow) {
            ((TextView) weatherForcastItemView.findViewById(R.id.dateTV)).setText(R.string.now);
        } else {
            ((TextView) weatherForcastItemView.findViewById(R.id.dateTV)).setText(sdf.format(DateUtil.secondsToDate(weatherData.timestamp)));
        }

        LinearLayout.LayoutParams weatherLlParam = (LinearLayout.LayoutParams) weatherForcastItemView.getLayoutParams();
        weatherLlParam.width = LinearLayout.LayoutParams.MATCH_PARENT;

        weatherLlParam.weight = 1;
        // The first tile has no start margin and the last no end margin, so the row meets the
        // container edges. A single tile (forecastCount 1) takes the i == 0 branch and keeps its
        // end margin.
        if (i == 0) {
            weatherLlParam.setMargins(0, 0, defaultPadding, defaultPaddingDp);
        } else if (i == forecastCount - 1) {
            weatherLlParam.setMargins(defaultPadding, 0, 0, defaultPaddingDp);
        } else {
            weatherLlParam.setMargins(defaultPadding, 0, defaultPadding, defaultPaddingDp);
        }
        return weatherForcastItemView;
    }

    /* -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- */

    public static final class WeatherResult {
        /**
         * Stays null when neither the cache nor a fetch supplied current conditions.
         */
        WeatherData current;
        /**
         * Daily entries; may be null or empty, and showWeather adds tiles only when it has
         * entries.
         */
        ArrayList<WeatherData> forecast;
    }

    /* -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- */

    public static final class WeatherFragmentLoadTask extends AsyncTask<Location, Void, WeatherResult> {
        /**
         * Weak so that a pending load does not keep a destroyed fragment reachable. A collected
         * fragment means no fetch and no drawing.
         */
        private final WeakReference<WeatherFragment> fragmentRef;
        private final String cityName;

        public WeatherFragmentLoadTask(WeatherFragment fragment, String cityName) {
            fragmentRef = new WeakReference<>(fragment);
            this.cityName = cityName;
        }

        @Override
        protected final WeatherResult doInBackground(Location... param) {
            // Runs on the AsyncTask background thread, keeping WeatherProvider's file and network
            // work off the UI thread.
            return fetchWeather(param);
        }

        @Override
        protected final void onPostExecute(WeatherResult weather) {
            super.onPostExecute(weather);
            // Runs on the UI thread. The result is dropped if the fragment was collected or its
            // activity is gone.
            WeatherFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isActivityGone()) {
                fragment.showWeather(weather);
            }
        }

        private WeatherResult fetchWeather(Location... args) {
            try {
                WeatherFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return null;
                }

                // Only the first location argument is used, and a missing or null one is passed as
                // null. Exceptions are logged and become a null result, which showWeather treats
                // as nothing to show.
                return WeatherProvider.loadWeather(args != null && args.length > 0 && args[0] != null ? args[0] : null, SuggestionDao.getInstance(fragment.getContext()), cityName, fragment.getContext());

            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return null;
            }
        }
    }
}
