/*
 * Custom view that shows the same current-weather title and forecast tile row as WeatherFragment,
 * loading by itself instead of through a fragment lifecycle. The constructor inflates the
 * getLayout layout into this frame, hides itself and binds the unit switch, whose listener saves
 * the unit and calls loadWeather again. loadWeather starts a WeatherLoadTask that calls
 * WeatherProvider.loadWeather in the background and passes the WeatherResult to showWeather on the
 * UI thread. getLayout and getShowNow are the hooks for subclasses. Apart from the unit switch,
 * which stays hidden until weather is shown, nothing here calls loadWeather, so a caller must
 * start the first load.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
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
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.weather.WeatherFragment.WeatherResult;
import com.velbevik.weather.model.WeatherData;
import com.velbevik.weather.view.SwitchTemperatureUnitButton;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class WeatherView extends FrameLayout {

    /**
     * Cleared at the end of every showWeather call, whatever path it takes.
     */
    protected boolean loading = false;

    private TextView iconView;
    private TextView tempView;
    private TextView titleView;
    private ViewGroup forecastContainer;
    private SwitchTemperatureUnitButton unitSwitch;

    public WeatherView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so both constructors run the same setup.
        this(context, attrs, 0);
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getLayout is called from the constructor, so an override runs before the subclass's own
        // fields are initialised and must not depend on them.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        // The view stays hidden until showWeather has something to display.
        setVisibility(View.GONE);
        iconView = findViewById(R.id.weatherIcon);
        iconView.setTypeface(Typefaces.getClimaconsFont(context));
        tempView = findViewById(R.id.weatherTemp);
        titleView = findViewById(R.id.titleWeather);
        forecastContainer = findViewById(R.id.weatherForcastLL);
        unitSwitch = findViewById(R.id.switchTemperatureUnitLL);
        unitSwitch.setTextOn("℃");
        unitSwitch.setTextOff("℉");
        unitSwitch.setVisibility(View.GONE);
        if (unitSwitch != null) {
            // The checked state comes from AppSettings.isCelsius. It is set before the listener
            // exists, so construction never triggers a load.
            unitSwitch.setChecked(AppSettings.isCelsius(getContext()));
        }
        unitSwitch.setOnCheckedChangeListener(new SwitchButton.SwitchCheckedListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // stores the chosen unit and reloads the weather with it
                AppSettings.getInstance(getContext()).putBoolean("IS_CELSIUS_TEMPERATURE_UNIT", isChecked);
                loadWeather(getContext());
            }
        });
    }

    /**
     * The static appName is read after getInstance, and the returned instance is unused. The city
     * name keys the cache and is the query text for ZIP_CODE lookups. A null recent location is
     * passed on as null.
     */
    public final void loadWeather(Context mContext) {
        AppSettings2.getInstance(mContext);
        String cityName = AppSettings2.appName;
        new WeatherLoadTask(this, cityName).execute(LocationCache.getInstance()
                .getRecentLocation());
    }

    /* -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- */

    protected final void showWeather(WeatherResult weather) {
        try {
            if (unitSwitch == null || iconView == null || titleView == null) {
                return;
            }

            // A null result, or one with no current conditions and no forecast entries, hides the
            // view, as after a failed load or an offline run without cache.
            if (weather == null || (weather.current == null && (weather.forecast == null || weather.forecast.isEmpty()))) {
                setVisibility(View.GONE);
                return;
            }

            // Old tiles are removed so a reload after a unit change replaces the row instead of
            // adding to it.
            forecastContainer.removeAllViews();

            Context context = getContext();
            // Subclasses choose this through getShowNow; GuideWeatherView returns true.
            boolean showNow = getShowNow();

            // showing the current weather in the title
            if (weather.current != null && !showNow) {
                // With showNow, the title stays blank and current conditions appear only as a
                // tile. That tile is added only when the forecast has entries.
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
                // Tiles get 7 converted by CommonUtils.toPixels as margin on each side, except on
                // the outer edges of the row.
                int defaultPadding = (int) CommonUtils.toPixels(7, getResources().getDisplayMetrics());
                // Pattern E gives the abbreviated weekday in the app locale as each forecast
                // tile's label.
                SimpleDateFormat sdf = new SimpleDateFormat("E", AppSettings.getLocale(context));

                LinearLayout.LayoutParams llLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llLParams.weight = 1;

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int forecastCount = weather.forecast.size();
                boolean isCelsius = AppSettings.isCelsius(getContext());

                // With showNow, the now_ll block is hidden and the current conditions are inserted
                // as the first tile.
                if (weather.current != null && showNow) {
                    View noww = findViewById(R.id.now_ll);
                    if (noww != null) {
                        noww.setVisibility(View.GONE);
                    }
                    View weatherForcastItemView = createForecastView(defaultPadding, sdf, inflater, forecastCount, isCelsius, 0, weather.current, context);
                    forecastContainer.addView(weatherForcastItemView);
                }

                for (int i = 0; i < forecastCount && forecastContainer != null; i++) {
                    WeatherData weatherData = weather.forecast.get(i);
                    View weatherForcastItemView = createForecastView(defaultPadding, sdf, inflater, forecastCount, isCelsius, i, weatherData, context);
                    forecastContainer.addView(weatherForcastItemView);
                }
            }
            // The view becomes visible only after the row is complete. An exception above leaves
            // it with whatever visibility it had.
            setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            loading = false;
        }
    }

    /**
     * Builds one tile the same way as WeatherFragment.createForecastView. The differences are that
     * every tile also gets a top margin and the bottom margin is defaultPadding rather than a card
     * dimension.
     */
    private View createForecastView(int defaultPadding, SimpleDateFormat sdf, LayoutInflater inflater, int forecastCount, boolean isCelsius, int i, WeatherData weatherData, Context context) {
        // Inflating against forecastContainer without attaching supplies layout params generated
        // by that container, which the LinearLayout.LayoutParams cast below relies on.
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
        // Outer tiles drop the margin on their row edge. With a single tile, the i == 0 branch
        // wins and the end margin stays.
        if (i == 0) {
            weatherLlParam.setMargins(0, defaultPadding, defaultPadding, defaultPadding);
        } else if (i == forecastCount - 1) {
            weatherLlParam.setMargins(defaultPadding, defaultPadding, 0, defaultPadding);
        } else {
            weatherLlParam.setMargins(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        }
        return weatherForcastItemView;
    }

    /**
     * The layout must contain at least the weatherIcon and switchTemperatureUnitLL ids, since the
     * constructor uses those views without null checks.
     */
    protected int getLayout() {
        return R.layout.weather_fragment;
    }

    /**
     * false keeps current conditions in the title; true moves them into the tile row.
     */
    protected boolean getShowNow() {
        return false;
    }

    /* -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- -- */

    protected static final class WeatherLoadTask extends AsyncTask<Location, Void, WeatherResult> {
        /**
         * Weak so that a pending load does not keep a detached view reachable. A collected view
         * means no fetch and no drawing.
         */
        private final WeakReference<WeatherView> viewRef;
        private final String cityName;

        public WeatherLoadTask(WeatherView view, String cityName) {
            viewRef = new WeakReference<>(view);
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
            // Runs on the UI thread. Unlike the fragment task, it checks only that the view is
            // still reachable.
            WeatherView view = viewRef.get();
            if (view != null) {
                view.showWeather(weather);
            }
        }

        private WeatherResult fetchWeather(Location... args) {
            try {
                WeatherView view = viewRef.get();
                if (view == null) {
                    return null;
                }

                // Only the first location argument is used, and a missing or null one becomes
                // null. Exceptions are logged and turn into a null result, which hides the view.
                return WeatherProvider.loadWeather(args != null && args.length > 0 && args[0] != null ? args[0] : null, SuggestionDao.getInstance(view.getContext
                        ()), cityName, view.getContext());

            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return null;
            }
        }
    }
}
