/*
 * Geographic point that extends the SDK coordinate type and can be built from a pair of doubles,
 * an EXIF GPS block, a map LatLng, an Android Location, a "lat;lon" string or a two-element array.
 * Constructors that find no usable input leave the -500 pair, which lies outside any real latitude
 * or longitude. Static helpers convert between SKCoordinate, LatLng and Location. Equality,
 * hashing and ordering use only the two coordinates, never the selected, visible or modified
 * flags.
 */
package org.mapsforge.geo;

import android.location.Location;

import androidx.exifinterface.media.ExifInterface;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.skobbler.ngx.SKCoordinate;

import java.io.Serializable;

public class GeoPoint
        extends SKCoordinate
        implements Serializable, Comparable {
    public boolean selected;
    public boolean visible;
    public boolean modified = false;

    /**
     * Orders by longitude first and breaks ties by latitude, so points sort west to east. If
     * either value is NaN, every comparison is false and the result is 0.
     */
    public int compareTo(Object aThat) {
        GeoPoint o = (GeoPoint) aThat;
        if (getLongitude() > o.getLongitude()) {
            return 1;
        } else if (getLongitude() < o.getLongitude()) {
            return -1;
        } else if (getLatitude() > o.getLatitude()) {
            return 1;
        } else if (getLatitude() < o.getLatitude()) {
            return -1;
        }
        return 0;
    }

    public GeoPoint() {
        super(-500.0D, -500.0D);
    }

    public GeoPoint(double paramDouble1, double paramDouble2) {
        super(paramDouble1, paramDouble2);
    }

    /**
     * All four GPS tags must be present, or the -500 pair stays. Any latitude reference other than
     * "N" is treated as south, and any longitude reference other than "E" is treated as west, so
     * both are negated.
     */
    public GeoPoint(ExifInterface exif) {
        super(-500.0D, -500.0D);
        String latitude = exif.getAttribute("GPSLatitude");
        String latitudeRef = exif.getAttribute("GPSLatitudeRef");
        String longitude = exif.getAttribute("GPSLongitude");
        String longitudeRef = exif.getAttribute("GPSLongitudeRef");
        if (latitude != null && latitudeRef != null && longitude != null && longitudeRef != null) {
            if (latitudeRef.equals("N")) {
                setLatitude(parseDms(latitude).doubleValue());
            } else {
                setLatitude(0.0D - parseDms(latitude).doubleValue());
            }
            if (longitudeRef.equals("E")) {
                setLongitude(parseDms(longitude).doubleValue());
            } else {
                setLongitude(0.0D - parseDms(longitude).doubleValue());
            }
        }
    }

    public GeoPoint(LatLng paramLatLng) {
        super(paramLatLng.latitude, paramLatLng.longitude);
    }

    /**
     * Accepts the "lat;lon" form written by toCoordinateString. A string with more or fewer than
     * one ';' keeps the -500 pair, while non-numeric parts throw NumberFormatException from
     * Double.valueOf.
     */
    public GeoPoint(String paramString) {
        super(-500.0D, -500.0D);
        if (!TextUtils2.isEmpty(paramString)) {
            String[] parts = paramString.split(";");
            if ((parts != null) && (parts.length == 2)) {
                setLatitude(Double.valueOf(parts[0]).doubleValue());
                setLongitude(Double.valueOf(parts[1]).doubleValue());
            }
        }
    }

    public GeoPoint(SKCoordinate paramSKCoordinate) {
        this(paramSKCoordinate.getLatitude(), paramSKCoordinate.getLongitude());
    }

    public GeoPoint(Location paramLocation) {
        this(paramLocation.getLatitude(), paramLocation.getLongitude());
    }

    // Converts an EXIF "deg/den,min/den,sec/den" value to decimal degrees
    private static Double parseDms(String paramString) {
        String[] parts = paramString.split(",", 3);
        String[] fraction = parts[0].split("/", 2);
        Double localDouble1 = Double.valueOf(Double.valueOf(fraction[0]).doubleValue() / Double.valueOf(fraction[1]).doubleValue());
        fraction = parts[1].split("/", 2);
        Double localDouble2 = Double.valueOf(Double.valueOf(fraction[0]).doubleValue() / Double.valueOf(fraction[1]).doubleValue());
        fraction = parts[2].split("/", 2);
        return Double.valueOf(localDouble1.doubleValue() + localDouble2.doubleValue() / 60.0D + Double.valueOf(fraction[0]).doubleValue() / Double.valueOf(fraction[1]).doubleValue() / 3600.0D);
    }

    /**
     * Reads index 0 as latitude and index 1 as longitude, and ignores any further elements.
     */
    public GeoPoint(double[] paramArrayOfDouble) {
        this(paramArrayOfDouble[0], paramArrayOfDouble[1]);
    }

    /**
     * These static helpers return plain SKCoordinate or LatLng objects rather than GeoPoint, so
     * the flags and the bit-based equality do not carry over.
     */
    public static LatLng toLatLng(SKCoordinate paramSKCoordinate) {
        return new LatLng(paramSKCoordinate.getLatitude(), paramSKCoordinate.getLongitude());
    }

    public static SKCoordinate fromLocation(Location paramLocation) {
        return new SKCoordinate(paramLocation.getLatitude(), paramLocation.getLongitude());
    }

    public static SKCoordinate create(double paramDouble1, double paramDouble2) {
        return new SKCoordinate(paramDouble1, paramDouble2);
    }

    public static SKCoordinate fromLatLng(LatLng paramLatLng) {
        return new SKCoordinate(paramLatLng.latitude, paramLatLng.longitude);
    }

    public static Location toLocation(SKCoordinate paramSKCoordinate) {
        return paramSKCoordinate == null ? null : createLocation(paramSKCoordinate.getLatitude(), paramSKCoordinate.getLongitude());
    }

    public static Location createLocation(double paramDouble1, double paramDouble2) {
        // Only the latitude and longitude are set on the new Location, which carries the provider
        // name "gps".
        Location localLocation = new Location("gps");
        localLocation.setLatitude(paramDouble1);
        localLocation.setLongitude(paramDouble2);
        return localLocation;
    }

    public final boolean isInBounds() {
        return CoordinateValidator.isValidCoordinate(getLatitude(), getLongitude());
    }

    /**
     * A null Location is ignored and leaves the current coordinates unchanged.
     */
    public void setFromLocation(Location paramLocation) {
        if (paramLocation == null) {
            return;
        }
        setLatitude(paramLocation.getLatitude());
        setLongitude(paramLocation.getLongitude());
    }

    public final Location asLocation() {
        return createLocation(getLatitude(), getLongitude());
    }

    /**
     * Folds each coordinate's 64-bit pattern into 32 bits by XORing its halves and combines them
     * as (lat + 31) * 31 + lon. This matches equals, which also compares bit patterns.
     */
    public int hashCode() {
        long l1 = Double.doubleToLongBits(getLatitude());
        int i = (int) (l1 ^ l1 >>> 32);
        long l2 = Double.doubleToLongBits(getLongitude());
        return (i + 31) * 31 + (int) (l2 ^ l2 >>> 32);
    }

    public boolean equals(Object paramObject) {
        if (this == paramObject) {
            return true;
        }
        if (!(paramObject instanceof GeoPoint)) {
            return false;
        }
        paramObject = (GeoPoint) paramObject;
        // Comparing bit patterns makes NaN equal to NaN but 0.0 unequal to -0.0, unlike ==.
        if (Double.doubleToLongBits(getLatitude()) != Double.doubleToLongBits(((GeoPoint) paramObject).getLatitude())) {
            return false;
        }
        return Double.doubleToLongBits(getLongitude()) == Double.doubleToLongBits(((GeoPoint) paramObject).getLongitude());
    }

    public String toString() {
        return "latitude=" + getLatitude() + ", longitude=" + getLongitude();
    }

    public final LatLng asLatLng() {
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Delegates to GeoUtils.distanceMeters, with this point as the first coordinate pair.
     */
    public final double distanceTo(double paramDouble1, double paramDouble2) {
        return GeoUtils.distanceMeters(getLatitude(), getLongitude(), paramDouble1, paramDouble2);
    }

    public final double distanceToPoint(GeoPoint paramGeoPoint) {
        return GeoUtils.distanceMeters(getLatitude(), getLongitude(), paramGeoPoint.getLatitude(), paramGeoPoint.getLongitude());
    }

    public final String toCoordinateString() {
        return getLatitude() + ";" + getLongitude();
    }
}
