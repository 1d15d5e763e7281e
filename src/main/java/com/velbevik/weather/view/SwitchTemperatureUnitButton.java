package com.velbevik.weather.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.view.component.SwitchButton;

/**
 * The switch between Celsius (on) and Fahrenheit (off); it shows the unit's sign on its thumb.
 */
public class SwitchTemperatureUnitButton extends SwitchButton {

    public SwitchTemperatureUnitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowText(true);
    }

    public SwitchTemperatureUnitButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShowText(true);
    }
}
