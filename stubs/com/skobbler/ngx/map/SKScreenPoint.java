// Stand-in for SKScreenPoint of the SKMaps SDK: a pixel position.
package com.skobbler.ngx.map;

/**
 * A position in pixels.
 */
public class SKScreenPoint {
    float x;
    float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
