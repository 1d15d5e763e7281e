// Stand-in for MercatorProjection of the old mapsforge library.
package org.mapsforge.core.util;

/**
 * Spherical Mercator maths: the world at zoom level z is a square of 256 * 2^z pixels, with
 * (0, 0) at its north-west corner (longitude -180, latitude about 85.05).
 */
public final class MercatorProjection {
    private static final int TILE_SIZE = 256;
    private static final double LATITUDE_MAX = 85.05112877980659;

    private MercatorProjection() {
    }

    /**
     * @return the pixel x of the longitude at the zoom level
     */
    public static double longitudeToPixelX(double longitude, byte zoomLevel) {
        return (longitude + 180) / 360 * mapSize(zoomLevel);
    }

    /**
     * @return the pixel y of the latitude at the zoom level; latitudes beyond the map's edge are
     * taken at the edge
     */
    public static double latitudeToPixelY(double latitude, byte zoomLevel) {
        double sinLatitude = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
        return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize(zoomLevel);
    }

    private static long mapSize(byte zoomLevel) {
        return (long) TILE_SIZE << zoomLevel;
    }
}
