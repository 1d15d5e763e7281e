/*
 * Pairs an integer key with a string value and derives a 31-based hash from the two. The static
 * helpers compute the same hash from a name string's hashCode, with -1 standing for a null name.
 * intern also records the value's characters and the name hash in the shared HashCache under that
 * hash. hashCode applies the same formula to the fields, so a key whose key field is a name's
 * hashCode hashes like hashOf for that name and value.
 */
package org.mapsforge.geo;

import org.mapsforge.cache.store.HashCache;

import java.io.Serializable;

public final class CacheKey
        implements Serializable {
    public int key;
    public String value;

    /**
     * Example: key -1 becomes 0, then 0 + 31 = 31, and 31 * 31 = 961 is added to the value's
     * hashCode, giving 961 alone for a null value.
     */
    private static int computeHash(int paramInt, String paramString) {
        if (paramInt == -1) {
            paramInt = 0;
        }
        paramInt += 31;
        if (paramString != null) {
            paramInt = paramInt * 31 + paramString.hashCode();
        } else {
            paramInt = paramInt * 31 + 0;
        }
        return paramInt;
    }

    // Computes the hash and registers the value and name hash in the shared cache
    public static int intern(String paramString1, String paramString2) {
        int i = paramString1 != null ? paramString1.hashCode() : -1;
        int j = computeHash(i, paramString2);
        HashCache cache = HashCache.getInstance();
        cache.values.put(j, paramString2.toCharArray());
        cache.nameHashes.put(j, i);
        return j;
    }

    public static int hashOf(String paramString1, String paramString2) {
        return computeHash(paramString1 != null ? paramString1.hashCode() : -1, paramString2);
    }

    public final int hashCode() {
        int i = key;
        String str = value;
        if (i == -1) {
            i = 0;
        }
        i += 31;
        if (str != null) {
            i = i * 31 + str.hashCode();
        } else {
            i = i * 31 + 0;
        }
        return i;
    }

    public final boolean equals(Object paramObject) {
        if (this == paramObject) {
            return true;
        }
        if (!(paramObject instanceof CacheKey)) {
            return false;
        }
        paramObject = (CacheKey) paramObject;
        // Keys -1 and 0 give the same hash but compare unequal here, so a hash match alone does
        // not make two keys equal.
        if (key != ((CacheKey) paramObject).key) {
            return false;
        }
        if (value == null) {
            return ((CacheKey) paramObject).value == null;
        }
        return value.equals(((CacheKey) paramObject).value);
    }

    public final String toString() {
        return "key=" + key + ", value=" + value;
    }
}
