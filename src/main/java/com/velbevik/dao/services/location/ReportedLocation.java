package com.velbevik.dao.services.location;

import android.content.Context;
import android.location.Location;

/**
 * Only holds the context and location passed in; creating it has no other effect.
 */
final class ReportedLocation {
    final Context context;
    final Location location;

    ReportedLocation(final Context context, final Location location) {

        this.context = context;
        this.location = location;
    }
}
