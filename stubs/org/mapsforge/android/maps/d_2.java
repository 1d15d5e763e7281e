// Stand-in for MapZoomControls of the old mapsforge library (short name d_2): the map view's zoom limits.
package org.mapsforge.android.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * The zoom levels the map view may show, from g up to f.
 */
public class d_2 {
    /** Highest zoom level. */
    public byte f = 20;
    /** Lowest zoom level. */
    public byte g = 0;

    /** Sets the lowest zoom level. */
    public void a(byte zoomLevelMin) {
        g = zoomLevelMin;
    }

    /**
     * Hides the two controls it was made with when it gets message 0.
     */
    public static class a_2 extends Handler {
        private final View first;
        private final View second;

        public a_2(View first, View second) {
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
