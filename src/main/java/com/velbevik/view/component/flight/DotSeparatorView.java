/*
 * Draws a horizontal bar capped by a filled circle at each end, all with one paint. The circle
 * radius is half the view's smaller side. setBackgroundColor recolours that paint and leaves the
 * view background transparent.
 */
package com.velbevik.view.component.flight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

/**
 * Horizontal bar with a round dot at each end.
 */
public class DotSeparatorView extends View {
    private Paint paint;

    public DotSeparatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotSeparatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.isInEditMode() ? Color.YELLOW : ContextCompat.getColor(this.getContext(), R.color.flight_separator_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.paint != null && this.getVisibility() == View.VISIBLE) {
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();
            // For a 200x20 view: radius 10, dots centred at (10,10) and (190,10). The bar runs
            // from x 10 to 190 and y 8 to 12, with a quarter-radius half thickness.
            int radius = Math.min(width, height) / 2;
            int centerY = Math.min(width, height) / 2;
            float radiusF = (float)radius;
            int middle = height / 2;
            int halfThickness = centerY / 4;
            canvas.drawRect(radiusF, (float)(middle - halfThickness), (float)(width - radius), (float)(middle + halfThickness), this.paint);
            float centerYF = (float)centerY;
            canvas.drawCircle(radiusF, centerYF, radiusF, this.paint);
            canvas.drawCircle((float)(width - Math.min(width, height) / 2), centerYF, radiusF, this.paint);
        }

    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour goes to the dots and bar, while the real background is set to 0, which is
        // transparent.
        this.paint.setColor(color);
        super.setBackgroundColor(0);
    }
}
