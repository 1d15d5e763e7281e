/*
 * Non-interactive map view: the constructor turns off clicks and the built-in zoom controls.
 * showMapDef only stores the box, passes its corners to a, sets the minimum zoom to 6 and calls l.
 * Items, subjects and overlay items are not produced.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.ArrayList;

public final class StaticMapView extends BaseMapView {

	public StaticMapView(Context context, DatabaseAccess database, String label) {
		super(context, database, label);
		setClickable(false);
		setBuiltInZoomControls(false);
	}

	@Override
	public void setStreeViewPath(ArrayList<ArrayList<GeoPoint>> streeViewPath) {
		super.showStreetViewPath(streeViewPath, true);
	}

	@Override
	protected OverlayItem createOverlayItem(AirportPoint d) {
		return null;
	}

	@Override
	public void showMapDef(final BoundingBox tileDef, boolean currentLocation, boolean showDefaultControls) {
		mapTileDef = tileDef;
		if (tileDef != null) {
			// Unlike the accommodation view, no zoom level or centre is computed here. A null box
			// is still stored, but the map is left untouched.
			a(tileDef.minLongitude, tileDef.minLatitude, tileDef.maxLongitude, tileDef.maxLatitude);
			getMapZoomControls().setZoomLevelMin((byte) 6);
			l();
		}
	}

	@Override
	public void refreshItems(boolean reset, boolean selection) {
	}

	@Override
	protected void loadSubjects() {
	}
}
