// Stand-in for SKAnimationSettings of the SKMaps SDK: how an annotation appears.
package com.skobbler.ngx.map;

/**
 * How an annotation appears on the map; the stand-in draws no map, so all appear alike.
 */
public class SKAnimationSettings {
    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
