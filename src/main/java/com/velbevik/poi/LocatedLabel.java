/*
 * A map point at given coordinates that also carries a plain label and a styled text.
 */
package com.velbevik.poi;

import android.text.Spanned;

public final class LocatedLabel extends MapPoint {
    public String label;
    public Spanned styledText;

    public LocatedLabel(final double latitude, final double longitude) {
        super(latitude, longitude);
    }
}
