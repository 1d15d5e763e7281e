/*
 * Forwards each checked-state change of a SwitchButton to the wrapped WeatherView's
 * presentExtendedPeriod, passing true when switched on and false when switched off.
 */
package com.velbevik.view.fragment.weather;

import android.widget.CompoundButton;

import com.velbevik.view.component.SwitchButton;

final class WeatherSwitchListener implements SwitchButton.SwitchCheckedListener {

    private final WeatherView view;

    public WeatherSwitchListener(WeatherView view) {
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        view.presentExtendedPeriod(isChecked);
    }

}
