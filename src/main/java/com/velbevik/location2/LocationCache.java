package com.velbevik.location2;

import android.location.Location;

import com.velbevik.util.CoordinateValidator;

/**
 * Single-slot cache for the most recent location fix.
 *
 * <p>{@link #getRecentLocation} returns the cached fix only if its coordinates
 * are valid and it is younger than {@value #MAX_AGE_MS} ms; otherwise it
 * returns {@code null}.
 */
public final class LocationCache {

    private static final long MAX_AGE_MS = 60_000L;

    private static LocationCache instance = new LocationCache();

    private Location lastLocation;

    private LocationCache() { }

    public static LocationCache getInstance() {
        return instance;
    }

    /**
     * Null is ignored, so the slot is never cleared; a stale fix just stops being returned.
     */
    public final void setLocation(Location location) {
        if (location == null) return;
        this.lastLocation = location;
    }

    /**
     * Returned only with valid coordinates, a positive time and age under 60 s: 59 s passes,
     * exactly 60 s fails, and a future time passes.
     */
    public final Location getRecentLocation() {
        if (lastLocation == null) return null;
        if (!CoordinateValidator.isValidCoordinate(lastLocation.getLatitude(), lastLocation.getLongitude())) return null;

        long time = lastLocation.getTime();
        if (time <= 0) return null;

        long now = System.currentTimeMillis();
        if (now - time < MAX_AGE_MS) {
            return lastLocation;
        }
        return null;
    }

    public final Location getLocation() {
        return getRecentLocation();
    }

    /**
     * The last stored fix, however old.
     */
    public final Location getLastLocation() {
        return lastLocation;
    }
}
