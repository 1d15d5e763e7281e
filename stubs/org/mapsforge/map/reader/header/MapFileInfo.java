// Stand-in for MapFileInfo of the old mapsforge library: a map file's header info.
package org.mapsforge.map.reader.header;

import org.mapsforge.geo.GeoPoint;

/**
 * What a map file says about itself.
 */
public class MapFileInfo {
    /** The area the file covers. */
    public Area boundingBox;
    /** The position to start at, or null. */
    public GeoPoint startPosition;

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
        public boolean contains(GeoPoint point) {
            return point.getLatitude() >= minLatitude && point.getLatitude() <= maxLatitude
                    && point.getLongitude() >= minLongitude && point.getLongitude() <= maxLongitude;
        }

        /** @return the centre of the area */
        public GeoPoint getCenterPoint() {
            return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
        }
    }
}
