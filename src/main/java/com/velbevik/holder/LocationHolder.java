package com.velbevik.holder;

import android.location.Location;

/**
 * Lazily created singleton holding a {@link Location}. Not thread-safe.
 */
public final class LocationHolder {

    private static LocationHolder instance = null;

    /**
     * Null until some caller assigns it; every reader shares this one reference.
     */
    public Location location;

    public static LocationHolder getInstance() {
        if (instance == null) {
            instance = new LocationHolder();
        }
        return instance;
    }

    private LocationHolder() {}
}
