// Stand-in for Placemark of a KML reading library.
package com.kml.core.parser;

/**
 * A KML placemark.
 */
public class Placemark {
    /** The "lon,lat[,alt]" tuples of its geometry, separated by single spaces; null if none. */
    public String coordinates;
}
