/*
 * Geographic point that can also carry screen pixel coordinates; the two-argument constructor
 * leaves them at 0.
 */
package com.velbevik.poi;

public final class PixelPoint extends org.mapsforge.geo.GeoPoint {

    public int pixelY, pixelX;

    public PixelPoint(double latitude, double longitude, int pixelX, int pixelY) {
        super(latitude, longitude);
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

    public PixelPoint(double latitude, double longitude) {
        super(latitude, longitude);

    }
}
