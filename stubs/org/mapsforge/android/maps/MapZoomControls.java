// Stand-in for MapZoomControls of the old mapsforge library: the map view's zoom limits.
package org.mapsforge.android.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * The zoom levels the map view may show, from zoomLevelMin up to zoomLevelMax.
 */
public class MapZoomControls {
    /** Highest zoom level. */
    public byte zoomLevelMax = 20;
    /** Lowest zoom level. */
    public byte zoomLevelMin = 0;

    /** Sets the lowest zoom level. */
    public void setZoomLevelMin(byte zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
    }

    /**
     * Hides the two controls it was made with when it gets message 0.
     */
    public static class ZoomControlsHideHandler extends Handler {
        private final View first;
        private final View second;

        public ZoomControlsHideHandler(View first, View second) {
            super(Looper.getMainLooper());
            this.first = first;
            this.second = second;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                first.setVisibility(View.INVISIBLE);
                second.setVisibility(View.INVISIBLE);
            }
        }
    }
}
