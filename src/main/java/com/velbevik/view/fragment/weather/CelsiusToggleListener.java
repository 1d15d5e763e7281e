/*
 * Reacts to a change of the WeatherFragment's temperature unit switch by saving the new state and
 * asking that fragment to load the weather again.
 */
package com.velbevik.view.fragment.weather;

import android.widget.CompoundButton;

import com.velbevik.view.component.SwitchButton;

/**
 * The listener is used to switch between Celsius and Fahrenheit
 */
final class CelsiusToggleListener implements SwitchButton.SwitchCheckedListener {

    private final WeatherFragment fragment;

    public CelsiusToggleListener(WeatherFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checked switch is stored as true, and the write happens before the reload starts.
        fragment.session.putBoolean("IS_CELSIUS_TEMPERATURE_UNIT", isChecked);
        fragment.loadWeather();
    }
}
