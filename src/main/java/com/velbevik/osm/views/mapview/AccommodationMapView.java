/*
 * Map view that loads featured points from the database when built and fits the map to a bounding
 * box on request. showMapDef stores the box, hands its corners to a, raises the minimum zoom to 6
 * and calls l. It zooms and centres on the box only when a current location is asked for and the
 * map manager's showTraffic flag is set.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.Poi;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.MapManager;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.ArrayList;

public final class AccommodationMapView extends BaseMapView {
	public AccommodationMapView(Context context, DatabaseAccess database) {
		super(context, database, null);
		this.setAccomodation(Poi.loadFeatured(database));
	}

	@Override
	public void setStreeViewPath(ArrayList<ArrayList<GeoPoint>> streeViewPath) {
		super.showStreetViewPath(streeViewPath, true);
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
	public void showMapDef(final BoundingBox tileDef, boolean currentLocation, boolean showDefaultControls) {
		mapTileDef = tileDef;
		if (tileDef != null) {
			GeoPoint center = tileDef.getCenter();
			// Corners go in longitude-first: min longitude, min latitude, max longitude, max
			// latitude.
			a(tileDef.minLongitude, tileDef.minLatitude, tileDef.maxLongitude, tileDef.maxLatitude);
			getMapZoomControls().setZoomLevelMin((byte) 6);
			if (currentLocation && MapManager.obtain(getApplicationContext()).showTraffic) {
				// Only element 0 of mmzr is used, narrowed to a byte zoom level. The centre comes
				// from the box itself, not from the array.
				double[] mmzr = GeoUtils.computeZoomCenter(tileDef.minLatitude, tileDef.maxLatitude, tileDef.minLongitude, tileDef.maxLongitude, false, this);
				getMapViewPosition().setZoomLevel((byte) mmzr[0]);
				getMapViewPosition().setCenter(center.getLatitude(), center.getLongitude());
			}
			l();
		}

	}

	@Override
	public void refreshItems(boolean reset, boolean selection) {
		;
	}

}
