// Stand-in for SKPosition of the SKMaps SDK: a position fix.
package com.skobbler.ngx.positioner;

import android.location.Location;

import com.skobbler.ngx.SKCoordinate;

/**
 * A position fix: where, and how accurate.
 */
public class SKPosition {
    final SKCoordinate coordinate;
    final float accuracy;

    public SKPosition(Location location) {
        coordinate = new SKCoordinate(location.getLatitude(), location.getLongitude());
        accuracy = location.getAccuracy();
    }
}
