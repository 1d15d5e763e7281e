// Stand-in for the cache base of the old mapsforge library (short name b.a.a_2); the cache is HashCache.
package org.mapsforge.b.a;

import org.mapsforge.cache.store.HashCache;

/**
 * A cache of the map library.
 */
public abstract class a_2 {

    /** @return the library's cache */
    public static a_2 c() {
        return HashCache.getInstance();
    }

    /** Empties the cache when the flag is true. */
    public abstract void a(boolean clear);
}
