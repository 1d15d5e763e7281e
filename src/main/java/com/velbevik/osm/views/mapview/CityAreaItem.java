/*
 * Map item for one city area loaded by loadCityAreas. Its balloon is drawn from the point's
 * tileName using the view's projection. Asking whether it is tappable calls focusItem, which zooms
 * to the tile and records the area's groupId as the main city. Selecting it does nothing but
 * return true.
 */
package com.velbevik.osm.views.mapview;

import android.graphics.drawable.Drawable;

import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.overlay.PaintedOverlay;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;

public final class CityAreaItem extends PaintedOverlay {
    final BaseMapView mapView;

    public CityAreaItem(BaseMapView basemapview, AirportPoint map) {
        super(map);
        mapView = basemapview;
    }


    @Override
    public final Drawable getDrawable2(org.mapsforge.geo.GeoPoint point) {
        AirportPoint map = (AirportPoint) point;
        return MarkerBalloonFactory.createCityAreaBalloon(map.tileName, map, mapView.getProjection(), mapView.getContext());
    }

    @Override
    public final boolean isTappable() {
        mapView.focusItem((AirportPoint) item);
        return true;

    }


    @Override
    public final boolean onSelect() {
        return true;
    }
}
