package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

/**
 * Always-square icon text view with a filled circle behind its content. setBackgroundColor
 * recolors the circle, not the view background.
 */
public class SquareColorIconFontTextView extends IconFontTextView {

    private Paint circlePaint;

    public SquareColorIconFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareColorIconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * force the view to force the width so the view is a square
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // resize to a square as default
        int newSize = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(newSize, newSize);
        //reset text to make sure it is still adjusted to box (after we resized)
        setText(getText());
    }

    @Override
    public void setBackgroundColor(int circleBkgColor) {

        // circlePaint exists only once initTypeface has run. Earlier calls just clear the
        // background.
        if(circlePaint != null){
            circlePaint.setColor(circleBkgColor);
        }

        super.setBackgroundColor(0); //IMPORTANT: let class draw our background
    }

    @Override
    protected final void initTypeface() {
        super.initTypeface();

        // Lets onDraw run so the circle is painted.
        this.setWillNotDraw(false);

        circlePaint = new Paint();
        int circleBkgColor = ContextCompat.getColor(getContext(), R.color.shadow_light_light);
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
        // Centre and radius use integer division, so 51x51 gives radius 25 at (25, 25).
        canvas.drawCircle(width / 2, height / 2, radius, circlePaint);

        // render the view content on top of the circle view
        super.onDraw(canvas);
    }

}
