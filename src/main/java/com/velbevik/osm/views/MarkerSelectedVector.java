/*
 * Selected-state marker: a filled circle in markerColor with a white circle one pixel smaller
 * drawn on top, which leaves a thin coloured ring. The text is drawn in markerColor in the centre,
 * at a text size taken from a separate dimension applied after the base paint setup.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

/**
 * Selected marker icon: a ring with the marker text inside.
 */
public class MarkerSelectedVector extends MarkerVector {

    public MarkerSelectedVector(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerSelectedVector(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void initPaint() {
        super.initPaint();
        // Runs after super.initPaint, so this dimension replaces the view_marker_text_size_new
        // size set there. initPaint is called from the MarkerVector constructors, so this size is
        // already in place during construction.
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.view_marker_text_size));
    }

    @Override
    protected final void drawMarker(final Canvas canvas) {
        try {
            final float r = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2f;
            paint.setColor(markerColor);
            // The outer disc has radius r and the white disc radius r - 1, so for a 24 px view r
            // is 12 and the ring is 1 px wide.
            canvas.drawCircle(r, r, r, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(r, r, r - 1f, paint);
            paint.setColor(markerColor);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Uses the same vertical centring formula as MarkerVector, but the text is not checked
            // for blankness, so a null text throws inside the try and is only logged.
            canvas.drawText(text, r, r - (textBounds.top / 2f) - (textBounds.bottom / 2), paint);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
