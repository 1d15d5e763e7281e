package com.velbevik.osm.views.overlay;

import org.mapsforge.geo.GeoPoint;

/**
 * Balloon shown over one item of the map, held by the map view's tap overlay. Subclasses give its
 * drawable and what a tap on it does.
 *
 * @param <T> covariant type to allow reference on any implementation of GeoPoint
 */
public abstract class ItemOverlay2<T extends GeoPoint> extends ItemOverlay<T> {

    public ItemOverlay2(final T item) {
        super(item);
    }
}
