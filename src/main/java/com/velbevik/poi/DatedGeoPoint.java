/*
 * Abstract mapsforge GeoPoint with a mutable date. The date passes through
 * DateUtil.convertTimeZone when it is set from a timestamp and again when it is read back.
 */
package com.velbevik.poi;

import com.velbevik.util.DateUtil;

import java.util.Date;

/**
 * Geo point carrying a date.
 */
public abstract class DatedGeoPoint extends org.mapsforge.geo.GeoPoint {

    public Date date;

    public DatedGeoPoint() {
        super();
    }

    public DatedGeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    /**
     * Stores the timestamp unchanged, unlike setDateFromTimestamp, which converts it.
     */
    public final void setDate(long timestamp) {
        date = new Date(timestamp);
    }

    /**
     * Get date considering time zone
     *
     * @return date considering time zone
     */
    public final Date getDate() {
        if (date == null) return null;
        return new Date(DateUtil.convertTimeZone(date.getTime(), true));
    }

    public void setDateFromTimestamp(long timestamp) {
        // Non-positive timestamps leave the existing date as it was.
        if (timestamp > 0) {
            date = new Date(DateUtil.convertTimeZone(timestamp, false));
        }
    }

}
