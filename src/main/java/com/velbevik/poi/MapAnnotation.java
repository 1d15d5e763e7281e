/*
 * Map annotation with display flags, built from an id, coordinates, a POI or a map marker.
 */
package com.velbevik.poi;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.skobbler.ngx.map.SKAnnotation;

public final class MapAnnotation extends SKAnnotation {

    public int zOrder;
    public boolean hidden = false;
    public boolean userPlaced;
    public boolean highlighted = false;
    public boolean current;
    public boolean flagged = false;


    public MapAnnotation(final int id) {
        super(id);
    }


    public MapAnnotation(final double lat, final double lon) {
        // Annotations built from coordinates alone all share the id 100.
        super(100);
        setLocation(org.mapsforge.geo.GeoPoint.create(lat, lon));
    }


    public MapAnnotation(Poi poi) {
        super(poi.id);
        setLocation(poi);
    }


    public MapAnnotation(final Marker _marker, final int index) {
        super(index);
        LatLng pos = _marker.getPosition();
        // With no marker position, the location stays unset.
        if (pos != null)
            setLocation(org.mapsforge.geo.GeoPoint.fromLatLng(pos));
    }


    @Override
    public final boolean equals(Object o) {
        if (o instanceof MapAnnotation) {
            MapAnnotation other = (MapAnnotation) o;
            // Two annotations are equal only when both their unique id and their flagged state
            // match.
            return this.getUniqueID() == other.getUniqueID() && this.flagged == other.flagged;
        }
        return false;
    }


}
