// Stand-in for HashCache of the old mapsforge library: interned strings by hash.
package org.mapsforge.cache.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Strings kept by their hash, with the hash of the name each belongs to.
 */
public final class HashCache {
    private static final HashCache INSTANCE = new HashCache();

    /** Hash to the string's characters. */
    public final Map<Integer, char[]> values = new ConcurrentHashMap<>();
    /** Hash to the hash of the name the string belongs to. */
    public final Map<Integer, Integer> nameHashes = new ConcurrentHashMap<>();

    private HashCache() {
    }

    /** @return the library's cache */
    public static HashCache getInstance() {
        return INSTANCE;
    }

    /** Empties the cache when the flag is true. */
    public void clear(boolean clear) {
        if (clear) {
            values.clear();
            nameHashes.clear();
        }
    }
}
