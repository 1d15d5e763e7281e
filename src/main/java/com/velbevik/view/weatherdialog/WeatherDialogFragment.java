/*
 * Shows a translucent dialog with the weather for a named place. showDialog passes the dialog's
 * class-string tag to DialogHelper.presentFragment, stores coordinates and name in the arguments,
 * and shows the dialog under that same tag. onViewCreated sizes the container and adds a nested
 * WeatherContentFragment built from those arguments. That child loads weather through
 * WeatherFragmentLoadTask only when the coordinates validate; otherwise it starts no load. Unlike
 * WeatherNowFragment, it has no loading guard and stores false for WEATHER_SHOW_NOW.
 */
package com.velbevik.view.weatherdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.tahiti.R;

public class WeatherDialogFragment extends LocationAwareDialog {

    public static void showDialog(FragmentManager fragmentManager, double lat, double lon, String name) {
        // Called with the same tag that show uses below, before the new dialog is created.
        DialogHelper.presentFragment(fragmentManager, WeatherDialogFragment.class.toString());
        WeatherDialogFragment menuDialog = new WeatherDialogFragment();
        menuDialog.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle args = new Bundle();
        args.putDouble("center_latitude_key", lat);
        args.putDouble("center_longitude_key", lon);
        args.putString("KY_C_A", name);
        menuDialog.setArguments(args);
        menuDialog.show(fragmentManager, WeatherDialogFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.weather_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppSettings appSettings = AppSettings.getInstance(getContext());
        // The width is five sixths of the screen in integer arithmetic: with a screen width of
        // 1080 this gives 1080 - 180 = 900 pixels.
        view.findViewById(R.id.fragment_container_weather).getLayoutParams().width = appSettings.screenWidth - appSettings.screenWidth / 6;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment weatherFragment = getChildFragmentManager().findFragmentByTag(WeatherDialogFragment.WeatherContentFragment.class.toString());

        Bundle args = getArguments();

        double lat = args.getDouble("center_latitude_key");
        double lon = args.getDouble("center_longitude_key");
        // After recreation the child manager already holds a fragment with this tag, so adding
        // only when none is found avoids a duplicate.
        if (weatherFragment == null) {
            ft.add(R.id.fragment_container_weather, WeatherDialogFragment.WeatherContentFragment.newInstance(lat, lon, args.getString("KY_C_A")), WeatherDialogFragment.WeatherContentFragment.class.toString());
            ft.commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("Weather view");
    }

    public static class WeatherContentFragment extends WeatherFragment {
        /**
         * The coordinates and place name are copied into the child's own arguments so that
         * loadWeather can read them from there.
         */
        public static WeatherDialogFragment.WeatherContentFragment newInstance(double lat, double lon, String name) {
            WeatherDialogFragment.WeatherContentFragment fragment = new WeatherDialogFragment.WeatherContentFragment();
            Bundle args = new Bundle();
            args.putBoolean("WEATHER_SHOW_NOW", false);
            args.putDouble("center_latitude_key", lat);
            args.putDouble("center_longitude_key", lon);
            args.putString("KY_C_A", name);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final void loadWeather() {
            Bundle args = getArguments();

            double lat = args.getDouble("center_latitude_key");
            double lon = args.getDouble("center_longitude_key");

            if (CoordinateValidator.isValidCoordinate(lat, lon)) {
                // The point is converted to a Location for the task, and the place name goes to
                // the task's constructor; invalid coordinates skip this silently.
                new WeatherFragmentLoadTask(this, args.getString("KY_C_A")).execute(new org.mapsforge.geo.GeoPoint(lat, lon).asLocation());
            }
        }
    }
}
