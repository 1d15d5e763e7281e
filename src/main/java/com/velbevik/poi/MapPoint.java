/*
 * A geographic point with place details that can be built empty, from coordinates or from a Poi,
 * and moved to an Android Location's position.
 */
package com.velbevik.poi;

import android.location.Location;

public class MapPoint extends org.mapsforge.geo.GeoPoint {

    public int id;
    public String code;
    public String address;
    public String name;
    public float rating;
    public int category;
    public int width;
    public int height;
    public String phone;
    public boolean visible3;
    public String website;

    public MapPoint(){}
    public MapPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /**
     * Copies only some Poi fields, under other names: code from name, width from subjectId, height
     * from mainColor, phone from symbol, visible3 from showRating and website from yelpFlag.
     * address, name and category stay unset.
     */
    public MapPoint(Poi poi){
        super(poi);
        this.id = poi.id;
        this.code = poi.name;
        this.rating = poi.rating;
        this.width = poi.subjectId;
        this.height = poi.mainColor;
        this.phone = poi.symbol;
        this.visible3 = poi.showRating;
        this.website = poi.yelpFlag;
    }

    @Override
    public final void setFromLocation(Location location) {
        // A null location leaves the point unchanged.
        if (location == null) {
            return;
        }
        setLatitude(location.getLatitude());
        this.setLongitude(location.getLongitude());
    }


}
