// Stand-in for MapFileInfo of the old mapsforge library (short name c.b.a.c_2): a map file's header info.
package org.mapsforge.c.b.a;

import org.mapsforge.geo.GeoPoint;

/**
 * What a map file says about itself.
 */
public class c_2 {
    /** The area the file covers. */
    public Area a;
    /** The position to start at, or null. */
    public GeoPoint d;

    /**
     * A latitude and longitude range.
     */
    public static class Area {
        public final double minLatitude;
        public final double minLongitude;
        public final double maxLatitude;
        public final double maxLongitude;

        public Area(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
            this.minLatitude = minLatitude;
            this.minLongitude = minLongitude;
            this.maxLatitude = maxLatitude;
            this.maxLongitude = maxLongitude;
        }

        /** @return whether the point lies in the area, edges included */
        public boolean a(GeoPoint point) {
            return point.getLatitude() >= minLatitude && point.getLatitude() <= maxLatitude
                    && point.getLongitude() >= minLongitude && point.getLongitude() <= maxLongitude;
        }

        /** @return the centre of the area */
        public GeoPoint e() {
            return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
        }
    }
}
