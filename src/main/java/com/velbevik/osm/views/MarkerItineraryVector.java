/*
 * Itinerary marker that reuses the circular drawing of MarkerVector. Both setters store the colour
 * in markerColor and on the shared paint, replace the text with an empty string so that only the
 * shadowed disc is drawn, and switch the paint to the font loaded for the Subhead style.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.Typefaces;
import com.tahiti.R;

/**
 * Itinerary marker icon.
 */
public class MarkerItineraryVector extends MarkerVector {
    public MarkerItineraryVector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkerItineraryVector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void setColorAndText(int color, String text) {
        // The text argument is ignored, so the result is the same as calling setSubjectMarkert
        // with this colour.
        markerColor = color;
        this.text = "";
        paint.setTypeface(Typefaces.loadStyledFont(R.style.Subhead, getContext()));
        paint.setColor(markerColor);
    }

    public void setSubjectMarkert(int subjectColor) {
        markerColor = subjectColor;
        text = "";
        paint.setTypeface(Typefaces.loadStyledFont(R.style.Subhead, getContext()));
        paint.setColor(markerColor);
    }
}
