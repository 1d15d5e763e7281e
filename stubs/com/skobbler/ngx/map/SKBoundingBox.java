// Stand-in for SKBoundingBox of the SKMaps SDK: an area given by two corners.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * An area between its north-west and south-east corners.
 */
public class SKBoundingBox {
    private final SKCoordinate topLeft;
    private final SKCoordinate bottomRight;

    public SKBoundingBox(SKCoordinate topLeft, SKCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public SKCoordinate getTopLeft() {
        return topLeft;
    }

    public SKCoordinate getBottomRight() {
        return bottomRight;
    }
}
