/*
 * Draws an icon text view over a filled rounded rectangle instead of a plain background.
 * setBackgroundColor stores the requested colour in fillPaint and leaves the real background
 * transparent. onDraw paints the rectangle first, then the text.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.tahiti.R;

public class RoundIconTextView extends IconTextView {


    public RoundIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void initTypeface() {
        super.initTypeface();
        // fillPaint must exist before the setBackgroundColor calls below, because the override
        // writes the colour into it.
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        if(!isInEditMode()){
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.guideButtonsRoundBkg) );
        } else {
            setBackgroundColor(Color.RED);
        }


    }

    private Paint fillPaint;
    final RectF bounds = new RectF();

    @Override
    public void setBackgroundColor(int color) {
        fillPaint.setColor(color);
        // The real background stays transparent so it does not cover the rounded corners.
        super.setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // left and top stay 0, so the rectangle spans the whole measured view with 4 pixel
        // corners.
        bounds.right = getMeasuredWidth();
        bounds.bottom = getMeasuredHeight();
        canvas.drawRoundRect(bounds, 4f, 4f, fillPaint);
        super.onDraw(canvas);

    }
}
