/*
 * Draws one filled circle in the separator colour, yellow in the layout editor. Its diameter is
 * the view's smaller side, and it touches the left and top edges.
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

public class DotView extends View {
    private Paint paint;

    public DotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Anti-aliased, for smooth circle edges.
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
            // For a 30x20 view the radius is 10 and the centre is (10,10), so the circle spans x 0
            // to 20. In a 20x30 view it sits at the top rather than the middle.
            int radius = Math.min(width, height) / 2;
            int centerY = Math.min(width, height) / 2;
            float radiusF = (float)radius;
            canvas.drawCircle(radiusF, (float)centerY, radiusF, this.paint);
        }

    }
}
