/*
 * Map view that shows a single in-bounds Poi with a coupon balloon, drawing on item list overlays
 * for path and route. showSingleItem rejects null or out-of-bounds POIs and moves the new item to
 * the end of the route overlay. It then selects the item, sets the coupon balloon as tap handler
 * and animates to the Poi. Failures are logged and give false.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.overlay.ItemListOverlay;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;

import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.List;

public final class ItemMapView extends BaseMapView {

	public ItemMapView(Context context, DatabaseAccess database) {
		super(context, database, null);
	}

	@Override
	protected ItemListOverlay createPathOverlay() {
		return new ItemListOverlay(-1, true, 4);
	}

	@Override
	protected ItemListOverlay createRouteOverlay() {
		// The route overlay takes the view's default minimum zoom, while the path overlay is built
		// with -1.
		return new ItemListOverlay(this.getDefaultZoomMinLevel(), true, 3);
	}

	@Override
	public boolean showSingleItem(Poi poi) {
		if (poi != null && poi.isInBounds()) {
			try {
				final AirportPoint d = new AirportPoint(poi);
				final PointItem pointItem = new PointItem(d);
				List<OverlayItem> items = routeOverlay.getItems();
				// Remove-then-add keeps one copy of an equal item and leaves it last in the list.
				items.remove(pointItem);
				items.add(pointItem);
				routeOverlay.setSelectedItem(pointItem);
				setTapHandler(createCouponItem(d));
				getMapViewPosition().animateTo(poi);
				return true;
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	protected OverlayItem createOverlayItem(AirportPoint d) {
		return null;
	}

}
