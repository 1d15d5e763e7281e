package com.velbevik.util;

public final class AngleUtil {

    /**
     * Converts decimal degrees to radians.
     *
     * @param heading degrees
     * @return radians.
     */
    public static double toRadians(double heading) {
        // 180 degrees gives π. No wrapping is done, so 540 gives 3π.
        return heading * Math.PI / 180;
    }
}
