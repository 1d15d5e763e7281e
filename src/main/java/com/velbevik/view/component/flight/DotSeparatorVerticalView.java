/*
 * Draws a vertical dotted line down the horizontal centre of the view. Each dot is a filled circle
 * stamped along that line by a PathDashPathEffect. The constructor builds both paints in the
 * separator colour, or yellow in the layout editor, and onDraw draws one line with dashPaint.
 */
package com.velbevik.view.component.flight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

/**
 * Vertical separator drawn as a line of dots.
 */
public class DotSeparatorVerticalView extends View {
    private Paint fillPaint;
    private Paint dashPaint;

    public DotSeparatorVerticalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotSeparatorVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(this.isInEditMode() ? Color.YELLOW : ContextCompat.getColor(this.getContext(), R.color.flight_separator_color));

        this.dashPaint = new Paint();
        this.dashPaint.setColor(this.isInEditMode() ? Color.YELLOW : ContextCompat.getColor(this.getContext(), R.color.flight_separator_color));
        // The divider size dimension is used as the dot radius, in pixels.
        int dotRadius = this.getResources().getDimensionPixelSize(R.dimen.divider_size_vert);
        int dotGap = this.getResources().getDimensionPixelSize(R.dimen.divider_gap_vert);
        this.dashPaint.setStyle(Paint.Style.FILL);
        Path dot = new Path();
        dot.addCircle(0.0F, 0.0F, (float)dotRadius, Path.Direction.CW);
        // dotGap is the distance between dot centres, starting at the top with phase 0. With
        // radius 2 and gap 8, dots are centred every 8 px from y 0. A gap under twice the radius
        // makes the dots overlap into a solid line.
        this.dashPaint.setPathEffect(new PathDashPathEffect(dot, (float)dotGap, 0.0F, PathDashPathEffect.Style.ROTATE));
        // The path effect is drawn in software.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // fillPaint only gates drawing here. The line itself is drawn with dashPaint.
        if (this.fillPaint != null && this.getVisibility() == View.VISIBLE) {
            this.getMeasuredWidth();
            this.getMeasuredHeight();
            if (this.isInEditMode())
                this.fillPaint.setColor(Color.YELLOW);

            if (this.isInEditMode())
                this.fillPaint.setColor(Color.BLACK);

            // Integer division first: a width of 5 puts the line at x 2.
            float centerX = (float)(this.getWidth() / 2);
            canvas.drawLine(centerX, 0.0F, centerX, (float)this.getHeight(), this.dashPaint);
            if (this.isInEditMode())
                this.fillPaint.setColor(Color.BLUE);
        }

    }
}
