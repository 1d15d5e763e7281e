// Stand-in for HashCache of the old mapsforge library: interned strings by hash.
package org.mapsforge.cache.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Strings kept by their hash, with the hash of the name each belongs to.
 */
public final class HashCache extends org.mapsforge.b.a.a_2 {
    private static final HashCache INSTANCE = new HashCache();

    /** Hash to the string's characters. */
    public final Map<Integer, char[]> values = new ConcurrentHashMap<>();
    /** Hash to the hash of the name the string belongs to. */
    public final Map<Integer, Integer> nameHashes = new ConcurrentHashMap<>();

    private HashCache() {
    }

    public static HashCache getInstance() {
        return INSTANCE;
    }

    @Override
    public void a(boolean clear) {
        if (clear) {
            values.clear();
            nameHashes.clear();
        }
    }
}
