// Stand-in for SKMaps of the SKMaps SDK (map renderer and routing engine, not rebuilt here).
package com.skobbler.ngx;

import android.content.Context;

/**
 * The map library. The stand-in has no map data to load: initialising it succeeds at once.
 */
public class SKMaps {

    public enum SKDistanceUnitType {
        DISTANCE_UNIT_KILOMETER_METERS, DISTANCE_UNIT_MILES_FEET
    }

    public enum SKLanguage {
        LANGUAGE_LOCAL, LANGUAGE_EN
    }

    private static final SKMaps INSTANCE = new SKMaps();
    private boolean initialized;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    /**
     * Initialises the library and tells the listener it succeeded.
     */
    public void initializeSKMaps(Context context, SKMapsInitializationListener listener) {
        synchronized (this) {
            initialized = true;
        }
        listener.onLibraryInitialized(true);
    }

    public synchronized boolean isSKMapsInitialized() {
        return initialized;
    }

    /**
     * Chooses online or offline map data; the stand-in has neither, so this has no effect.
     */
    public void setConnectivityMode(byte mode) {
    }
}
