// Stand-in for SKAnnotation of the SKMaps SDK: a marker on the map.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * A marker: an id, a place, the view that shows it and its offset from the place.
 */
public class SKAnnotation {
    private int uniqueId;
    private SKCoordinate location;
    private int minimumZoomLevel;
    private SKAnnotationView annotationView;
    private final SKScreenPoint offset = new SKScreenPoint(0, 0);

    public SKAnnotation(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUniqueID() {
        return uniqueId;
    }

    public void setUniqueID(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    /** Sets the lowest zoom level the marker is shown at. */
    public void setMininumZoomLevel(int zoomLevel) {
        this.minimumZoomLevel = zoomLevel;
    }

    int getMinimumZoomLevel() {
        return minimumZoomLevel;
    }

    /** @return the view's offset from the place, in pixels; it may be changed in place */
    public SKScreenPoint getOffset() {
        return offset;
    }

    public SKAnnotationView getAnnotationView() {
        return annotationView;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }
}
