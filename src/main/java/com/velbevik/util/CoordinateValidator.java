/*
 * Rejects coordinates that are NaN, exactly (0, 0), or outside the latitude range -90..90 and the
 * longitude range -180..180; isValid runs the same check.
 */
package com.velbevik.util;

public final class CoordinateValidator {

    public static boolean isValidCoordinate(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        // Only the exact pair is rejected; (0, 5) still passes.
        if (latitude == 0 && longitude == 0) {
            return false;
        }
        if (latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180) {
            return false;
        }
        if (latitude == -500 || longitude == -500) {
            return false;
        }
        return true;
    }

    public static boolean isValid(double latitude, double longitude) {
        return isValidCoordinate(latitude, longitude);
    }
}
