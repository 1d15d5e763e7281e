/*
 * A PointItem that carries a bitmap, so asking whether it is tappable sends the listener a picture
 * balloon from createBitmapItem instead of the coupon balloon. showItemWithBitmap creates it, and
 * the outer view is kept to reach the listener.
 */
package com.velbevik.osm.views.mapview;

import android.graphics.Bitmap;

import com.velbevik.osm.bounds.AirportPoint;

final class BitmapItem extends BaseMapView.PointItem {
    final Bitmap bitmap;
    final BaseMapView mapView;

    BitmapItem(BaseMapView basemapview, AirportPoint map, Bitmap bitmap1) {
        basemapview.super(map);
        mapView = basemapview;
        bitmap = bitmap1;
    }

    @Override
    public final boolean isTappable()
    {

        BaseMapView.MapListener eventlistener = mapView.listener;
        if(eventlistener != null && item != null)
            eventlistener.onBalloonRequested(this, item, mapView.createBitmapItem(item, bitmap));
        return true;
    }
}
