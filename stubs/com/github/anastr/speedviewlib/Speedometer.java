// Stand-in for Speedometer of anastr speedviewlib: a half-circle gauge with a needle.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.a.a.Indicator;

/**
 * A gauge from 0 to 100 drawn as a half circle, with a label every 20 and a needle at the
 * current speed.
 */
public class Speedometer extends View {
    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;
    private static final float TICK_STEP = 20f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Indicator indicator;
    private float speed = MIN_SPEED;

    public Speedometer(Context context) {
        this(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(Color.LTGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * Sets the needle; it is drawn at the gauge's speed.
     */
    public void setIndicator(Indicator indicator) {
        this.indicator = indicator;
        invalidate();
    }

    /**
     * Moves the needle to the speed, kept between 0 and 100.
     */
    public void setSpeedAt(float speed) {
        this.speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        if (indicator != null) {
            indicator.speed = this.speed;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() * 0.8f;
        float radius = Math.min(centerX, centerY) * 0.8f;
        canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius, 180, 180, false, arcPaint);
        for (float value = MIN_SPEED; value <= MAX_SPEED; value += TICK_STEP) {
            double radians = Math.toRadians(degreesOf(value));
            String label = indicator != null ? indicator.getTickLabel(value) : String.valueOf((int) value);
            canvas.drawText(label, centerX + (float) (radius * 1.15 * Math.cos(radians)),
                    centerY + (float) (radius * 1.15 * Math.sin(radians)), textPaint);
        }
        if (indicator != null) {
            indicator.draw(canvas, centerX, centerY, radius * 0.9f, degreesOf(speed));
        }
    }

    /** 0 points left (180 degrees), 100 points right (360 degrees). */
    private static float degreesOf(float value) {
        return 180f + 180f * (value - MIN_SPEED) / (MAX_SPEED - MIN_SPEED);
    }
}
