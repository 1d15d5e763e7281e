// Stand-in for an indicator (needle) class of anastr speedviewlib (short name a.a.f).
package com.github.anastr.speedviewlib.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The needle of a Speedometer. Subclasses choose its colour with g() and the tick labels with
 * d(float).
 */
public class f {
    /** The speed this needle shows. */
    public float b;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public f(Context context, byte unused) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the needle up: a round-capped line 4 dp wide.
     */
    public void e() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * density);
    }

    /** @return the needle colour */
    public int g() {
        return Color.DKGRAY;
    }

    /** @return the label drawn at the tick for this value */
    public String d(float value) {
        return String.valueOf((int) value);
    }

    /**
     * Draws the needle from the centre towards the given angle, in degrees clockwise from the
     * x axis.
     */
    public void draw(Canvas canvas, float centerX, float centerY, float length, float degrees) {
        paint.setColor(g());
        double radians = Math.toRadians(degrees);
        canvas.drawLine(centerX, centerY, centerX + (float) (length * Math.cos(radians)),
                centerY + (float) (length * Math.sin(radians)), paint);
    }
}
