// Stand-in for an indicator (needle) class of anastr speedviewlib (its real name unknown; named from use).
package com.github.anastr.speedviewlib.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The needle of a Speedometer. Subclasses choose its colour with getIndicatorColor() and the tick
 * labels with getTickLabel(float).
 */
public class Indicator {
    /** The speed this needle shows. */
    public float speed;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Indicator(Context context, byte unused) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the needle up: a round-capped line 4 dp wide.
     */
    public void setUpNeedle() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * density);
    }

    /** @return the needle colour */
    public int getIndicatorColor() {
        return Color.DKGRAY;
    }

    /** @return the label drawn at the tick for this value */
    public String getTickLabel(float value) {
        return String.valueOf((int) value);
    }

    /**
     * Draws the needle from the centre towards the given angle, in degrees clockwise from the
     * x axis.
     */
    public void draw(Canvas canvas, float centerX, float centerY, float length, float degrees) {
        paint.setColor(getIndicatorColor());
        double radians = Math.toRadians(degrees);
        canvas.drawLine(centerX, centerY, centerX + (float) (length * Math.cos(radians)),
                centerY + (float) (length * Math.sin(radians)), paint);
    }
}
