// Stand-in for the KML document class of a KML parser (short name a_2); reads with com.kml.core.parser.
package com.b.a.b;

import com.kml.core.parser.KmlParser;
import com.kml.core.parser.Placemark;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed KML document.
 */
public class a_2 {
    /** The placemarks in document order. */
    public final List<b_2> a = new ArrayList<>();

    /**
     * Reads the whole stream and closes it.
     */
    public static a_2 a(InputStream in) {
        a_2 document = new a_2();
        for (Placemark read : KmlParser.parse(in).placemarks) {
            b_2 placemark = new b_2();
            placemark.c = read.coordinates;
            document.a.add(placemark);
        }
        return document;
    }
}
