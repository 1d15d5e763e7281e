// Stand-in for the tile-cache folder helper of the old mapsforge library (a class of its fork, named from use).
package org.mapsforge.android.maps.b;

import android.content.Context;

import java.io.File;

/**
 * Where the map view keeps its tile cache.
 */
public final class TileCacheFolder {

    private TileCacheFolder() {
    }

    /**
     * @return the tile cache folder in the app's cache folder (the stand-in map view draws no
     * tiles and writes nothing there)
     */
    public static File get(Context context) {
        return new File(context.getCacheDir(), "mapsforge_tiles");
    }
}
