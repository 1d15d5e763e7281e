// Stand-in for KmlParser of a KML reading library: reads the placemarks of a KML document.
package com.kml.core.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed KML document: its placemarks in document order.
 */
public class KmlParser {
    public final List<Placemark> placemarks = new ArrayList<>();

    /**
     * Reads the whole stream and closes it. A document that breaks off keeps the placemarks read
     * before the break.
     */
    public static KmlParser parse(InputStream in) {
        KmlParser document = new KmlParser();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            Placemark placemark = null;
            StringBuilder coordinates = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("Placemark".equals(parser.getName())) {
                        placemark = new Placemark();
                        coordinates = new StringBuilder();
                    } else if (placemark != null && "coordinates".equals(parser.getName())) {
                        coordinates.append(' ').append(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && placemark != null
                        && "Placemark".equals(parser.getName())) {
                    placemark.coordinates = joinTuples(coordinates.toString());
                    document.placemarks.add(placemark);
                    placemark = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // the placemarks read so far are kept
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
        return document;
    }

    /**
     * KML separates "lon,lat[,alt]" tuples by any white space; they are joined by single spaces,
     * and a placemark without coordinates gets null.
     */
    private static String joinTuples(String text) {
        String joined = text.trim().replaceAll("\\s+", " ");
        return joined.isEmpty() ? null : joined;
    }
}
