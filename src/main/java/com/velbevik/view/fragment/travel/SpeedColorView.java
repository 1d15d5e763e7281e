/*
 * Gauge indicator whose color follows the speed stored by withSpeed: below 40 it uses a fixed low
 * color, from 40 up to but not including 70 the closedTomorrowColor resource, and from 70 up the
 * closedTodayColor resource.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public final class SpeedColorView extends com.github.anastr.speedviewlib.a.a.Indicator {
    private final int mediumColor;
    private final int highColor;
    private final int lowColor;

    public SpeedColorView(final Context context) {
        super(context, (byte) 0);
        setUpNeedle();
        mediumColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);
        highColor = ContextCompat.getColor(context, R.color.closedTodayColor);
        lowColor = Color.parseColor("#33AA64");
    }

    /**
     * Stores the speed, which getIndicatorColor() reads. Returns this so calls can be chained.
     */
    public final SpeedColorView withSpeed(final float speed) {
        this.speed = speed;
        return this;
    }

    @Override
    public final int getIndicatorColor() {
        final int defaultSpeedometerColor;
        // Example: 55 gives mediumColor, exactly 70 gives highColor and 39.9 gives lowColor; NaN
        // fails both tests and also gets lowColor.
        if(speed >= 40f && speed < 70f){
            defaultSpeedometerColor = mediumColor;
        } else if(speed >= 70f){
            defaultSpeedometerColor = highColor;
        } else {
            defaultSpeedometerColor = lowColor;
        }

        return defaultSpeedometerColor;
    }
}
