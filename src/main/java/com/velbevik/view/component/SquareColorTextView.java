/*
 * A square text view that paints a filled circle behind its text. Colours passed to
 * setBackgroundColor go into circlePaint while the real background is cleared, and onDraw draws
 * the circle before the text.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class SquareColorTextView extends SquareTextView {

    private Paint circlePaint;

    public SquareColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int circleBkgColor) {

        // circlePaint is created only in applyStyle, so before that call the colour is dropped and
        // only the background is cleared.
        if(circlePaint != null){
            circlePaint.setColor(circleBkgColor);
        }

        super.setBackgroundColor(0); //IMPORTANT: let class draw our background
    }

    @Override
    public final void applyStyle(AttributeSet attrSet){
        super.applyStyle(attrSet);

        this.setWillNotDraw(false);

        circlePaint = new Paint();
        int circleBkgColor = ContextCompat.getColor(getContext(), R.color.compass_circle_color);
        circlePaint.setColor(circleBkgColor);

        // set paint to anti alias so it doesn't look jagged
        circlePaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // draw the circle
        int radius = (Math.min(width, height) / 2);
        // The radius uses the shorter side so the circle still fits a non-square view. An 80x80
        // view gets a circle at 40,40 with radius 40.
        canvas.drawCircle(width / 2, height / 2, radius, circlePaint);

        // render the text on top of the circle view
        super.onDraw(canvas);
    }
}
