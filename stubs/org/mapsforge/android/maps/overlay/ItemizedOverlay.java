// Stand-in for ItemizedOverlay of the old mapsforge library: its marker bounds helpers.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

/**
 * Sets a marker's bounds relative to the point it marks.
 */
public final class ItemizedOverlay {

    private ItemizedOverlay() {
    }

    /**
     * Centres the marker on its point.
     */
    public static <T extends Drawable> T boundCenter(T marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return marker;
    }

    /**
     * Puts the middle of the marker's bottom edge on its point.
     */
    public static <T extends Drawable> T boundCenterBottom(T marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }
}
