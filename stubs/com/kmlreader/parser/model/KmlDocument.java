// Stand-in for KmlDocument of a KML reader library; reads with the KML stand-in com.kml.core.parser.
package com.kmlreader.parser.model;

import com.kml.core.parser.KmlParser;
import com.kml.core.parser.Placemark;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed KML document: its placemarks in document order.
 */
public class KmlDocument {
    public final List<KmlPlacemark> placemarks = new ArrayList<>();

    /**
     * Reads the whole stream and closes it.
     */
    public static KmlDocument parse(InputStream in) {
        KmlDocument document = new KmlDocument();
        for (Placemark read : KmlParser.parse(in).placemarks) {
            KmlPlacemark placemark = new KmlPlacemark();
            placemark.coordinates = read.coordinates;
            document.placemarks.add(placemark);
        }
        return document;
    }
}
