/*
 * Map view listing journal entries. refreshItems clears the route overlay list, refills it through
 * JournalEntryQueries and calls l when selection is requested. Items made by createItem ask the
 * listener for a balloon on tap: a preview-image balloon for type 900002, the standard balloon
 * otherwise. Balloons from createBalloonItem draw a POI balloon without an arrow and pass a
 * selection to the listener's onItemTap.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.JournalEntryQueries;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.List;

public final class DateMapView extends BaseMapView {

	public DateMapView(Context context, DatabaseAccess database2) {
		super(context, database2, null);
	}

	@Override
	protected OverlayItem createOverlayItem(AirportPoint d) {
		return null;
	}

	public void setCurrentDate(long currentDate) {
		refreshItems(false, true);
	}

	@Override
	public PointItem createItem(AirportPoint ai) {
		return new PointItem(ai) {

			@Override
			public boolean isTappable() {
				if (listener != null && item != null) {
					AirportPoint d = ((AirportPoint) item);
					// type 900002 entries open with their preview image
					if (d.width != 900002) {
						listener.onBalloonRequested(this, item, createBalloonItem(item));
					} else {
						// The preview is loaded from the entry's poiField on every tap rather than
						// held by the item.
						Bitmap previewImage = BitmapHelper.loadPreview(d.poiField, getApplicationContext());
						listener.onBalloonRequested(this, item, createBitmapItem(item, previewImage));
					}
				}
				return true;
			}
		};
	}

	@Override
	protected ItemOverlay2<AirportPoint> createBalloonItem(AirportPoint airport) {
		return new ItemOverlay2<AirportPoint>(airport) {
			@Override
			public Drawable getDrawable2(AirportPoint i) {
				AirportPoint pi = (AirportPoint) i;
				// The balloon is rebuilt from the current projection each time it is drawn.
				return MarkerBalloonFactory.createPoiBalloonNoArrow(pi, getProjection(), getContext());
			}

			@Override
			public boolean onSelect() {
				if (listener != null && item != null) {
					listener.onItemTap((AirportPoint) item);
				}
				return true;
			}
		};
	}

	@Override
	public void refreshItems(boolean reset, boolean selection) {
		List<OverlayItem> pois = routeOverlay.getItems();
		// Clearing first means each refresh rebuilds the list from the database instead of adding
		// to what is already shown.
		pois.clear();
		JournalEntryQueries.addEntriesToOverlay(pois, this, database);
		// Only with selection true is l called after the reload.
		if (selection)
			l();
	}
}
