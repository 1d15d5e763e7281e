// Stand-in for the KML placemark class of a KML parser (short name b_2).
package com.b.a.b;

/**
 * A KML placemark.
 */
public class b_2 {
    /** The "lon,lat[,alt]" tuples of its geometry, separated by single spaces; null if none. */
    public String c;
}
