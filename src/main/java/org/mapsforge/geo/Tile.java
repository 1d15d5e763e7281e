/*
 * Mutable map tile address made of column, row and zoom level. The static hash lets callers
 * compute a tile's hash from raw values without building a Tile, and hashCode uses the same
 * function, so the two always agree. The no-argument constructor leaves all three fields at zero.
 */
package org.mapsforge.geo;

import java.io.Serializable;

public final class Tile
        implements Serializable {
    public long tileX;
    public long tileY;
    public byte zoomLevel;

    public Tile(long paramLong1, long paramLong2, byte paramByte) {
        tileX = paramLong1;
        tileY = paramLong2;
        zoomLevel = paramByte;
    }

    public Tile() {
    }

    public final int hashCode() {
        return hash(tileX, tileY, zoomLevel);
    }

    public final boolean equals(Object paramObject) {
        if (this == paramObject) {
            return true;
        }
        if (!(paramObject instanceof Tile)) {
            return false;
        }
        paramObject = (Tile) paramObject;
        if (tileX != ((Tile) paramObject).tileX) {
            return false;
        }
        if (tileY != ((Tile) paramObject).tileY) {
            return false;
        }
        return zoomLevel == ((Tile) paramObject).zoomLevel;
    }

    public final String toString() {
        return "tileX=" + tileX + ", tileY=" + tileY + ", zoomLevel=" + zoomLevel;
    }

    /**
     * Assumes square tiles 256 pixels wide, so tileX 3 starts at pixel 768.
     */
    public final long getPixelX() {
        return tileX * 256L;
    }

    public final long getPixelY() {
        return tileY * 256L;
    }

    /**
     * 217 is 7 * 31, a seeded start. Example: tile (0, 0, 0) hashes to 217 * 31 * 31 = 208537. The
     * zoom byte is added with its sign.
     */
    public static int hash(long paramLong1, long paramLong2, byte paramByte) {
        int i = (int) (paramLong1 ^ paramLong1 >>> 32);
        return ((i + 217) * 31 + (int) (paramLong2 ^ paramLong2 >>> 32)) * 31 + paramByte;
    }
}
