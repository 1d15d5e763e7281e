/*
 * Checks GeoPoint's distance methods against an independent haversine on a sphere. It also checks
 * how the EXIF constructor reads degree/minute/second GPS tags and their hemisphere refs. Both
 * EXIF tests start from emptyExif and set tags in memory before building the point.
 */
package org.mapsforge.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Points as the maps, nearby lists and journal photos build and measure them. */
@RunWith(RobolectricTestRunner.class)
public class GeoPointTest {

    @Test
    public void distanceBetweenPapeeteAndTheAirportIsAboutFourKilometres() {
        GeoPoint papeete = new GeoPoint(-17.5350, -149.5696);
        GeoPoint airport = new GeoPoint(-17.5537, -149.6069);
        // The 25 m tolerance lets GeoPoint's own formula and earth radius differ slightly from
        // this haversine.
        assertEquals(haversine(papeete, airport), papeete.distanceToPoint(airport), 25);
        // A delta of 0 requires distanceTo on raw coordinates to give exactly the same value as
        // distanceToPoint.
        assertEquals(papeete.distanceToPoint(airport), papeete.distanceTo(airport.getLatitude(), airport.getLongitude()), 0);
    }

    @Test
    public void aPhotoTakenSouthAndWestGetsNegativeCoordinates() throws IOException {
        ExifInterface exif = emptyExif();
        exif.setAttribute("GPSLatitude", "17/1,32/1,6/1");
        exif.setAttribute("GPSLatitudeRef", "S");
        exif.setAttribute("GPSLongitude", "149/1,34/1,1/1");
        exif.setAttribute("GPSLongitudeRef", "W");
        GeoPoint point = new GeoPoint(exif);
        // The rationals read as 17° 32' 6", so 17 + 0.5333 + 0.0017 ≈ 17.535. The S reference
        // makes it negative.
        assertEquals(-(17 + 32 / 60.0 + 6 / 3600.0), point.getLatitude(), 1e-9);
        assertEquals(-(149 + 34 / 60.0 + 1 / 3600.0), point.getLongitude(), 1e-9);
    }

    @Test
    public void aPhotoWithoutAllFourTagsHasNoPosition() throws IOException {
        ExifInterface exif = emptyExif();
        exif.setAttribute("GPSLatitude", "17/1,32/1,6/1");
        exif.setAttribute("GPSLatitudeRef", "S");
        // With the longitude tags missing, the point must come out of bounds, which is how it
        // shows it has no position.
        assertFalse(new GeoPoint(exif).isInBounds());
    }

    /** A bare JPEG (start and end of image) that ExifInterface can hold attributes for. */
    private static ExifInterface emptyExif() throws IOException {
        return new ExifInterface(new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}));
    }

    private static double haversine(GeoPoint a, GeoPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        // h is the haversine of the central angle, and asin(sqrt(h)) yields half that angle.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371008.8 is the mean earth radius in metres, so the result is in metres, the unit
        // assertEquals compares against.
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }
}
