// Stand-in for SKPolyline of the SKMaps SDK: a line drawn on the map.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

/**
 * A line through points, kept by the map under its identifier. The stand-in draws no map, so
 * its look has no effect.
 */
public class SKPolyline {
    int identifier;

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public void setNodes(List<SKCoordinate> nodes) {
    }

    public void setColor(float[] rgba) {
    }

    public void setOutlineColor(float[] rgba) {
    }

    public void setLineSize(int size) {
    }

    public void setOutlineSize(int size) {
    }

    public void setOutlineDottedPixelsSkip(int pixels) {
    }

    public void setOutlineDottedPixelsSolid(int pixels) {
    }
}
