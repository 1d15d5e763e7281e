package com.velbevik.tools;

import android.content.Context;

/**
 * Whether a location can be asked for right now. Read afresh on every getInstance call, since the
 * user can switch location services on and off at any time.
 */
public final class LocationStatus {

    /**
     * True while the device's location services are off.
     */
    public final boolean unavailable;

    private LocationStatus(Context context) {
        unavailable = !CommonUtils.isLocationEnabled(context);
    }

    public static LocationStatus getInstance(Context context) {
        return new LocationStatus(context);
    }
}
