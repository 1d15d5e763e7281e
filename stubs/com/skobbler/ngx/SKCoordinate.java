// Stand-in for SKCoordinate of the SKMaps SDK: a latitude and longitude.
package com.skobbler.ngx;

/**
 * A point on the earth in degrees.
 */
public class SKCoordinate {
    private double latitude;
    private double longitude;

    public SKCoordinate() {
    }

    public SKCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
