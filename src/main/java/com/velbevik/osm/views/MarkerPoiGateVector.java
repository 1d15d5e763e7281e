/*
 * Draws a gate label as a rounded box. A white, shadowed outer box is drawn first, then a
 * markerColor box inset by one pixel on top of it, then the text in white anchored at (r, r). Both
 * setters clear the text and set the colour and font on the shared paint. drawMarker reuses one
 * RectF across draws and logs any drawing exception instead of letting onDraw throw.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

/**
 * Departure, arrival gate label
 */
public class MarkerPoiGateVector extends MarkerVector {
    /**
     * Reused on every draw so that drawMarker allocates nothing; all four edges are rewritten
     * before each use.
     */
    private RectF rect = new RectF();

    public MarkerPoiGateVector(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerPoiGateVector(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void setColorAndText(final int color, final String text) {
        markerColor = color;
        // The text argument is ignored and the default font is used, unlike setSubjectMarkert,
        // which loads the Subhead style.
        this.text = "";
        paint.setTypeface(Typefaces.defaultFont());
        paint.setColor(markerColor);
    }

    @Override
    protected final void drawMarker(final Canvas canvas) {
        try {
            // Half the smaller side, used both as the corner radius and as the text anchor; for a
            // 40 x 20 view r is 10.
            final float r = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2f;
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // A one-pixel margin on each side leaves room for the shadow blur; for a 40 x 20 view
            // the outer box spans (1,1) to (39,19).
            rect.right = getMeasuredWidth() - 1f;
            rect.bottom = getMeasuredHeight() - 1f;
            rect.top = 1f;
            rect.left = 1f;

            paint.setColor(Color.WHITE);
            paint.setShadowLayer(1f, 0.0f, 0.0f, 0xFF000000);
            canvas.drawRoundRect(rect, r, r, paint);
            // The shadow is cleared before the coloured fill so that only the outer box casts it.
            paint.clearShadowLayer();
            paint.setColor(markerColor);
            // Shrinking by another pixel keeps a one-pixel white rim of the outer box visible
            // around the coloured box, here (2,2) to (38,18).
            rect.top += 1f;
            rect.left += 1f;
            rect.right -= 1f;
            rect.bottom -= 1f;
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setColor(Color.WHITE);
            // The baseline r - top/2 - bottom/2 centres the glyph bounds vertically on r: with top
            // -14, bottom 4 and r 10 the baseline is 10 + 7 - 2 = 15. Horizontal centring comes
            // from Paint.Align.CENTER set in initPaint.
            canvas.drawText(text, r, r - (textBounds.top / 2f) - (textBounds.bottom / 2), paint);
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Same as setColorAndText but with the Subhead style font; AirportOverlay calls it before
     * snapshotting the gate layout into a bitmap.
     */
    public void setSubjectMarkert(int subjectColor) {
        markerColor = subjectColor;
        text = "";
        paint.setTypeface(Typefaces.loadStyledFont(R.style.Subhead, getContext()));
        paint.setColor(markerColor);
    }
}
