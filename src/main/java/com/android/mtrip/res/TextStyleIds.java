package com.android.mtrip.res;

import com.android.mtrip.R;

/**
 * Attributes that the styled text views read from their layout: attrs for obtainStyledAttributes,
 * fontIndex the place of the font name (a file under assets/fonts) in it.
 */
public final class TextStyleIds {

    public static final int[] attrs = { R.attr.typeface };

    public static final int fontIndex = 0;

    private TextStyleIds() {
    }
}
