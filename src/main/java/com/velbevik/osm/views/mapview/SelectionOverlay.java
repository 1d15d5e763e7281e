/*
 * Map view that shows one selected POI. showSingleItem wraps a POI that is inside bounds as an
 * AirportPoint item, puts it at the end of routeOverlay, selects it, asks the listener for a
 * balloon and animates the map to it; createOverlayItem returns null.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;

import java.util.List;

public class SelectionOverlay extends BaseMapView {

    public SelectionOverlay(final Context context, final DatabaseAccess database) {
        super(context, database, null);
    }

    @Override
    public final boolean showSingleItem(Poi poi) {
        // Returns false for a null POI, a POI outside bounds, or when any step throws; the
        // exception is logged.
        if ((poi != null) && poi.isInBounds()) {
            try {
                final AirportPoint point = new AirportPoint(poi);

                final PointItem zPathOverlayItem = new PointItem(point);
                final List<BaseMapView.PointItem> items = routeOverlay.getItems();
                // Removing the first equal entry before adding keeps the POI in the list once, at
                // the end.
                items.remove(zPathOverlayItem);
                items.add(zPathOverlayItem);
                routeOverlay.setSelectedItem(zPathOverlayItem);
                if (listener != null) {
                    listener.onBalloonRequested(zPathOverlayItem, point, createCouponItem(point));
                }

                getMapViewPosition().animateTo(poi);
                return true;
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return false;
            }
        }
        return false;
    }


    @Override
    protected org.mapsforge.android.maps.overlay.OverlayItem createOverlayItem(AirportPoint item) {
        return null;
    }
}
