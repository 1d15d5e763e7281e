/*
 * Map view that shows one point of interest at a time, either with the standard balloon or with a
 * balloon built around a supplied bitmap. Both show methods wrap the Poi in an AirportPoint, put a
 * tap-aware PointItem at the end of the route overlay and select it. They then register the
 * matching balloon as tap handler and animate the map to the Poi. Both return false for a null Poi
 * or any exception, which is logged without rethrowing.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.Bitmap;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;

import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.List;

public final class BitmapPlacementMapView extends BaseMapView {

	public BitmapPlacementMapView(Context context, DatabaseAccess database) {
		super(context, database, null);
		this.setAccomodation(Poi.loadFeatured(database));
	}

	@Override
	public boolean showSingleItem(Poi poi) {
		if (poi == null) {
			return false;
		} else {
			try {
				final AirportPoint d = new AirportPoint(poi);
				// A tap asks the listener for a balloon only when both listener and item are set.
				// It is reported as handled either way.
				final PointItem pointItem = new PointItem(d) {
					@Override
					public boolean isTappable() {
						if (listener != null && item != null) {
							listener.onBalloonRequested(this, item, createBalloonItem(item));
						}
						return true;
					}

				};
				List<OverlayItem> items = routeOverlay.getItems();
				// Removing first means an earlier entry equal to the new item is replaced rather
				// than listed twice, and the item ends up last.
				items.remove(pointItem);
				items.add(pointItem);
				routeOverlay.setSelectedItem(pointItem);
				setTapHandler(createBalloonItem(d));
				getMapViewPosition().animateTo(poi);
				return true;
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
				return false;
			}
		}
	}

	@Override
	protected void loadSubjects() {
		;
	}

	@Override
	protected OverlayItem createOverlayItem(AirportPoint d) {
		return null;
	}

	@Override
	public boolean showItemWithBitmap(Poi poi, final Bitmap bitmap) {
		if (poi == null) {
			return false;
		} else {
			try {
				final AirportPoint d = new AirportPoint(poi);
				// The bitmap is captured by the item, so every later tap builds its balloon from
				// the same bitmap.
				final PointItem pointItem = new PointItem(d) {
					@Override
					public boolean isTappable() {
						if (listener != null && item != null) {
							listener.onBalloonRequested(this, item, createBitmapItem(item, bitmap));
						}
						return true;
					}
				};
				List<OverlayItem> items = routeOverlay.getItems();
				items.remove(pointItem);
				items.add(pointItem);
				routeOverlay.setSelectedItem(pointItem);
				setTapHandler(createBitmapItem(d, bitmap));
				getMapViewPosition().animateTo(poi);
				return true;
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
				return false;
			}
		}
	}

	@Override
	public void refreshItems(boolean reset, boolean selection) {
		;
	}
}
