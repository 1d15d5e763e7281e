/*
 * A speedometer indicator whose colour shows how closed a place is. speed is set through
 * withSpeed, and getIndicatorColor picks one of three colours from fixed thresholds. Tick labels
 * show the speed divided by 20.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.anastr.speedviewlib.a.a.Indicator;
import com.tahiti.R;

public final class ClosedStatusSpeedometer extends Indicator {
    private final int openColor;
    private final int todayColor;
    private final int tomorrowColor;

    public ClosedStatusSpeedometer(Context ctx) {
        super(ctx, (byte) 0);
        setUpNeedle();
        this.tomorrowColor = ContextCompat.getColor(ctx, R.color.closedTomorrowColor);
        this.todayColor = ContextCompat.getColor(ctx, R.color.closedTodayColor);
        this.openColor = Color.parseColor("#33AA64");
    }

    public final ClosedStatusSpeedometer withSpeed(float newSpeed) {
        this.speed = newSpeed;
        return this;
    }

    @Override
    public final int getIndicatorColor() {
        // Below 40 gives openColor, 40 up to but not including 70 gives tomorrowColor, and 70 or
        // more gives todayColor. For example, 39.9 is open, 40 is tomorrow and 70 is today.
        if (speed >= 40.0f && speed < 70.0f) {
            return this.tomorrowColor;
        }
        if (speed >= 70.0f) {
            return this.todayColor;
        }
        return this.openColor;
    }

    @Override
    public final String getTickLabel(float f) {
        // The cast truncates, so 70 gives 3.5 and then 3, while 100 gives 5.
        return String.valueOf((int) (f / 20.0f));
    }
}
