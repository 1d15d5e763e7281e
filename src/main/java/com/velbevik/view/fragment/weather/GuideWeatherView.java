/*
 * WeatherView variant whose only change is returning true from getShowNow, so current conditions
 * become the first forecast tile.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.util.AttributeSet;

public class GuideWeatherView extends WeatherView {

    public GuideWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideWeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean getShowNow() {
        return true;
    }
}
