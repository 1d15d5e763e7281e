package com.velbevik.poi;

/**
 * Where the traveller sleeps on one day of a trip. It is valid when the place lies in the selected
 * guide and has a position on the map.
 */
public final class AccommodationPoint extends org.mapsforge.geo.GeoPoint {

    public final int dayNumber;
    public final boolean isInGuide;

    public AccommodationPoint(int dayNumber, double latitude, double longitude, boolean isInGuide) {
        super(latitude, longitude);
        this.dayNumber = dayNumber;
        this.isInGuide = isInGuide;
    }

    public boolean isValid() {
        return isInGuide && isInBounds();
    }
}
