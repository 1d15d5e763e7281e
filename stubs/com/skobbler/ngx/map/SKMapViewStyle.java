// Stand-in for SKMapViewStyle of the SKMaps SDK: a map drawing style read from a style file.
package com.skobbler.ngx.map;

/**
 * A style file in a resources folder; the stand-in draws no map, so it is not read.
 */
public class SKMapViewStyle {

    public SKMapViewStyle(String resourceFolderPath, String styleFileName) {
    }
}
