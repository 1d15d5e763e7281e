/*
 * A text view that, from either constructor, replaces its typeface with the one returned by
 * Typefaces.getSafetyFont.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velbevik.tools.Typefaces;

public class SafetyIconTextView extends AppCompatTextView {

    public SafetyIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    public SafetyIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    private void applyTypeface() {
        // The font lookup is handed the application context rather than the view's own context.
        Typeface face = Typefaces.getSafetyFont(getContext().getApplicationContext());
        setTypeface(face);
    }
}
