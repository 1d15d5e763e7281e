// Stand-in for KmlPlacemark of a KML reader library.
package com.kmlreader.parser.model;

/**
 * A KML placemark.
 */
public class KmlPlacemark {
    /** The "lon,lat[,alt]" tuples of its geometry, separated by single spaces; null if none. */
    public String coordinates;
}
