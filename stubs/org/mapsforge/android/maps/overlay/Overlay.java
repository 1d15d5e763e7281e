// Stand-in for Overlay of the old mapsforge library: a layer drawn over the map.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.android.maps.MapView;

/**
 * A layer of the map view. The map view draws its layers in list order and offers a tap to them
 * from the last one down.
 */
public interface Overlay {

    /**
     * Draws the layer.
     *
     * @param boundingBox the area the map view shows
     */
    void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas);

    /**
     * Called after the layer took a tap.
     *
     * @return whether the tap is handled
     */
    boolean onTap(MapView mapView);

    /**
     * @return whether the tap hits something of this layer
     */
    boolean checkItemHit(MotionEvent event, MapView mapView);

    /**
     * Drops the layer's selection; the map view calls it when another layer took a tap.
     */
    void clearSelection();

    /**
     * @return the layer's level (the map view draws in list order and does not read it)
     */
    int getLevel();

    /**
     * @return the layer's priority
     */
    int getPriority();
}
