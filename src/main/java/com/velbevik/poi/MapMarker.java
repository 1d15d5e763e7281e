/*
 * A map point that adds marker text, a count, a priority and an icon name, built from coordinates.
 */
package com.velbevik.poi;

public final class MapMarker extends MapPoint {

    public String title;
    public String detail;
    public String subtitle;
    public int count;
    public int priority;
    public String iconName;

    public MapMarker(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
