/*
 * Selection layer that draws its markers by inflating an itinerary-marker layout and capturing it
 * into a bitmap. The constructor builds one shared big icon in the unselected centre colour, and
 * every overlay item from createOverlayItem returns that icon. updateMarker instead builds an icon
 * per prodTypeId, coloured and labelled from its arguments, and caches it. c drops the marker
 * overlay, the cache and the big icon. loadSubjects moves the start and end items to the end of
 * the path list before redrawing.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.MarkerItineraryVector;
import com.velbevik.osm.views.overlay.ItemListOverlay;
import com.velbevik.osm.views.overlay.MarkerOverlay;
import com.velbevik.tools.CommonUtils;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.List;

public final class BigItineraryMarkerLayer extends SelectionOverlay {
	/**
	 * Shared marker for every overlay item made by createOverlayItem. Only the constructor sets it
	 * and c sets it to null, so items drawn after c get null.
	 */
	Drawable bigIcon;
	/**
	 * Keyed by prodTypeId alone, so the colorIndex and subtitle of the first call for a type fix
	 * that type's icon. Later calls with other values reuse it; for example, type 3 first drawn
	 * with subtitle "A" still shows "A" when asked for "B".
	 */
	private final SparseArray<Drawable> iconCache = new SparseArray<Drawable>();

	public BigItineraryMarkerLayer(Context context, DatabaseAccess database) {
		super(context, database);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View wci = inflater.inflate(R.layout.marker_itinerary_big_layout, null);
		CommonUtils.ensureLayoutParams(wci);
		MarkerItineraryVector wv = (MarkerItineraryVector) wci.findViewById(R.id.markerVector1);
		wv.setSubjectMarkert(ContextCompat.getColor(context, R.color.gh_subject_un_selected_center));
		// The view is measured and laid out by hand at its measured size so the drawing cache
		// captures a bitmap of those bounds.
		wci.measure(View.MeasureSpec.getSize(wci.getMeasuredWidth()), View.MeasureSpec.getSize(wci.getMeasuredHeight()));
		wci.layout(0, 0, wci.getMeasuredWidth(), wci.getMeasuredHeight());
		wci.setDrawingCacheEnabled(true);

		BitmapDrawable dw = new BitmapDrawable(getResources(), Bitmap.createBitmap(wci.getDrawingCache()));
		wci.setDrawingCacheEnabled(false);

		// boundCenter sets the drawable's bounds so the marker sits centred on its point.
		bigIcon = ItemizedOverlay.boundCenter(dw);
	}

	@Override
	public void updateMarker(Location loc, String title, int prodTypeId, int colorIndex, String subtitle, boolean isSelected) {
		// showLabel supplies the marker overlay for this title, and the marker is placed on it at
		// the end.
		MarkerOverlay markerOverlay2 = showLabel(title);
		Drawable drawable;
		// indexOfKey tests for presence of the key, so a type already in the cache is never
		// rebuilt.
		if (iconCache.indexOfKey(prodTypeId) >= 0) {
			drawable = iconCache.get(prodTypeId);
		} else {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View wci = inflater.inflate(R.layout.marker_itinerary_big_layout, null);
			CommonUtils.ensureLayoutParams(wci);
			MarkerItineraryVector wv = (MarkerItineraryVector) wci.findViewById(R.id.markerVector1);
			wv.setColorAndText(colorIndex, subtitle);
			wci.measure(View.MeasureSpec.getSize(wci.getMeasuredWidth()), View.MeasureSpec.getSize(wci.getMeasuredHeight()));
			wci.layout(0, 0, wci.getMeasuredWidth(), wci.getMeasuredHeight());
			wci.setDrawingCacheEnabled(true);
			// On a cache miss, this raw bitmap drawable is the one placed now; the cache stores
			// the ItemizedOverlay.boundCenter result, which is used from the next call.
			drawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(wci.getDrawingCache()));
			wci.setDrawingCacheEnabled(false);
			iconCache.put(prodTypeId, ItemizedOverlay.boundCenter(drawable));
		}

		markerOverlay2.setMarker(loc, drawable, true, true);
	}

	@Override
	public void loadCityAreas() {
	}

	@Override
	protected ItemListOverlay createRouteOverlay() {
		return new ItemListOverlay<>(17, 6);
	}

	@Override
	public void c() {
		super.c();
		// After the base cleanup, the marker overlay and both kinds of icon are released.
		// updateMarker rebuilds per-type icons on demand, but the big icon is only made in the
		// constructor.
		markerOverlay = null;
		iconCache.clear();
		bigIcon = null;
	}

	@Override
	protected OverlayItem createOverlayItem(AirportPoint d) {
		return new MarkerItem(d) {
			@Override
			public Drawable getDrawable2(AirportPoint point) {
				return bigIcon;
			}
		};
	}

	@Override
	protected synchronized void loadSubjects() {
		// The overlay's own list is edited in place. Remove-then-add moves each item to the end,
		// with the end item last, for example [start, a, b, end] becomes [a, b, start, end]. An
		// item not yet in the list is simply appended.
		List<PointItem> items = pathOverlay.getItems();
		if (startItem != null) {
			items.remove(startItem);
			items.add(startItem);
		}
		if (endItem != null) {
			items.remove(endItem);
			items.add(endItem);
		}
		getOverlayController().redraw();
	}
}
