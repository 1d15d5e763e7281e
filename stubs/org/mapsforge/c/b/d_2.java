// Stand-in for MapDatabase of the old mapsforge library (short name c.b.d_2): the map file reader.
package org.mapsforge.c.b;

import org.mapsforge.android.maps.MapViewPosition;
import org.mapsforge.c.b.a.c_2;

/**
 * The reader of the map view's map file. The stand-in reads no map files, so it never has one
 * open and has no file info.
 */
public class d_2 {
    private final MapViewPosition position;

    /**
     * @param position the position of the map view the database belongs to
     */
    public d_2(MapViewPosition position) {
        this.position = position;
    }

    /** @return whether a map file is open; never, here */
    public boolean b() {
        return false;
    }

    /** @return the open map file's info, or null when none is open */
    public c_2 c() {
        return null;
    }

    /**
     * @return the zoom level to start at: the file's when one is open, else the map view's
     * current one
     */
    public Byte d() {
        return position.getZoomLevel();
    }
}
