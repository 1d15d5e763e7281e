// Stand-in for MapDatabase of the old mapsforge library: the map file reader.
package org.mapsforge.map.reader;

import org.mapsforge.android.maps.MapViewPosition;
import org.mapsforge.map.reader.header.MapFileInfo;

/**
 * The reader of the map view's map file. The stand-in reads no map files, so it never has one
 * open and has no file info.
 */
public class MapDatabase {
    private final MapViewPosition position;

    /**
     * @param position the position of the map view the database belongs to
     */
    public MapDatabase(MapViewPosition position) {
        this.position = position;
    }

    /** @return whether a map file is open; never, here */
    public boolean hasOpenFile() {
        return false;
    }

    /** @return the open map file's info, or null when none is open */
    public MapFileInfo getMapFileInfo() {
        return null;
    }

    /**
     * @return the zoom level to start at: the file's when one is open, else the map view's
     * current one
     */
    public Byte getStartZoomLevel() {
        return position.getZoomLevel();
    }
}
