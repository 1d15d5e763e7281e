/*
 * Selection layer that shows itinerary points for one item id, loading them off the main thread
 * and drawing them with bitmap markers rendered from a layout. refreshItems cancels any earlier
 * load and starts an AsyncTask that collects points through MapDao. The points come from the
 * stored selected bounds when showTraffic is set, otherwise from the visible map; on the main
 * thread they replace the route overlay's items and the map is redrawn. Point markers are cached
 * by type in typeIconCache and overlay item markers in iconCache; c clears both. Tapping a point
 * opens a label balloon whose selection refreshes the overlays.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.MarkerItineraryVector;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.Poi;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItineraryMarkerLayer extends SelectionOverlay {
	/**
	 * Holds only the latest load, so refreshItems can cancel it before starting the next one.
	 */
	AsyncTask<Void, Void, Boolean> loadTask2;
	/**
	 * Overlay item markers keyed by the AirportPoint width. Each entry is built by
	 * createItineraryMarkerDrawable, so every type gets the same kind of marker.
	 */
	final SparseArray<Drawable> iconCache = new SparseArray<Drawable>();
	/**
	 * Point markers keyed by type (the AirportPoint width). c clears the cache and then sets it to
	 * null.
	 */
	SparseArray<Drawable> typeIconCache = new SparseArray<Drawable>();
	private ArrayList<Integer> ids;

	/**
	 * A negative itemId skips the MapDao query, so a load delivers an empty list.
	 */
	int itemId;
	final String label;

	public ItineraryMarkerLayer(Context context, DatabaseAccess database, int itemId, ArrayList<Integer> ids, String label) {
		super(context, database);
		this.ids = ids;
		this.itemId = itemId;
		this.label = label;
	}

	@Override
	public void updateMarker(Location location2, String title, int prodId, int ordinal, String cityId, boolean isVisible) {
		clearOverlays(false);
		Drawable drawable = getItemDrawable(prodId, ordinal, cityId);
		showLabel(title).setMarker(location2, drawable, isVisible, false);
		// The marker is always placed, but the map moves only when a location is given, since a
		// null location has no coordinates.
		if (location2 != null) {
			moveToCoordinates(location2.getLatitude(), location2.getLongitude());
		}
	}

	@Override
	public PointItem createItem(AirportPoint ai) {
		PointItem point = new PointItem(ai) {

			@Override
			public Drawable getDrawable2(AirportPoint d) {

				ItineraryMarkerLayer l = ItineraryMarkerLayer.this;

				int type = d.width;
				String title = d.title;
				// Points of type 0 or below, or any point while B is set, get no marker:
				// getDrawable2 returns null.
				if (type > 0 && !l.B) {
					Drawable drawable = l.typeIconCache.get(type);

					// The cache is keyed by type only, so for ordinary types the title of the
					// first point of a type is drawn on every later point of that type. For
					// example, two type-5 points titled "A" and then "B" both show "A".
					if (drawable == null) {
						// types 900000 and 900002 get their own marker, 900002 is labelled "!"
						if (type == 900000 || type == 900002) {
							drawable = createMarkerDrawable(type == 900002 ? "!" : title, l.getContext());
						} else {
							drawable = createMarkerDrawable(title, l.getContext());
						}
						l.typeIconCache.put(type, drawable);
					}
					return drawable;
				}
				return null;
			}

			@Override
			public boolean isTappable() {
				if (listener != null && item != null) {
					// A fresh balloon showing subtitle and title is built on each tap. Selecting
					// it refreshes the overlays rather than notifying the listener.
					listener.onBalloonRequested(this, item, new ItemOverlay2((AirportPoint) item) {
						@Override
						public Drawable getDrawable2(GeoPoint i) {
							AirportPoint pi = (AirportPoint) i;
							return MarkerBalloonFactory.createLabelBalloon(pi.subtitle, pi.title, getContext());
						}

						@Override
						public boolean onSelect() {
							refreshOverlays();
							return true;
						}
					});
				}
				return true;
			}
		};
		return point;
	}

	/**
	 * Static, so it needs only a context. It renders the itinerary layout in the unselected map
	 * colour with the subjects font and the given text, then returns the result centred on its
	 * point by boundCenter.
	 */
	public static Drawable createMarkerDrawable(String title, Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View wci = inflater.inflate(R.layout.marker_itinerary_layout, null);
		CommonUtils.ensureLayoutParams(wci);

		MarkerItineraryVector wv = (MarkerItineraryVector) wci.findViewById(R.id.markerVector1);
		int color = ContextCompat.getColor(context, R.color.map_unselected_color);
		wv.setMarkerColor(color);
		Typeface f = Typefaces.getMtripSubjectsFont(context);
		wv.setTypeFace(f);
		wv.setText(title);

		// Measured and laid out by hand at its own measured size so the drawing cache captures a
		// bitmap of those bounds.
		wci.measure(View.MeasureSpec.getSize(wci.getMeasuredWidth()), View.MeasureSpec.getSize(wci.getMeasuredHeight()));
		wci.layout(0, 0, wci.getMeasuredWidth(), wci.getMeasuredHeight());
		wci.setDrawingCacheEnabled(true);

		BitmapDrawable dw = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(wci.getDrawingCache()));
		wci.setDrawingCacheEnabled(false);
		return ItemizedOverlay.boundCenter(dw);
	}

	@Override
	public void c() {
		super.c();
		markerOverlay = null;
		iconCache.clear();
		// The null check lets c run more than once, because the cache is set to null just below.
		if (typeIconCache != null) {
			typeIconCache.clear();
		}
		typeIconCache = null;
	}

	@Override
	protected ItemOverlay2<AirportPoint> createCouponItem(AirportPoint airport) {
		return new ItemOverlay2<AirportPoint>(airport) {
			@Override
			public Drawable getDrawable2(AirportPoint i) {
				Drawable markerDrawable;
				AirportPoint pi = (AirportPoint) i;
				// The poi field is reloaded by primary key each time the balloon is drawn and
				// written back onto the point.
				pi.poiField = Poi.getPoiFieldByPk(pi.id, database);
				// Type 900000 uses the arrowless custom balloon layout with the main font; every
				// other type uses the plain no-arrow POI balloon.
				if (pi.width == 900000) {
					markerDrawable = MarkerBalloonFactory.createPoiBalloon(pi, getProjection(), getContext(), R.layout.custom_balloon_overlay_osm_no_arrow, Typefaces.getMtripFont(getContext()));
				} else {
					markerDrawable = MarkerBalloonFactory.createPoiBalloonNoArrow(pi, getProjection(), getContext());
				}
				return markerDrawable;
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
	protected OverlayItem createOverlayItem(AirportPoint d) {
		return new MarkerItem(d) {
			@Override
			public Drawable getDrawable2(AirportPoint point) {
				AirportPoint pi = (AirportPoint) point;
				Drawable drawable = iconCache.get(pi.width);
				if (drawable == null) {
					drawable = MarkerBalloonFactory.createItineraryMarkerDrawable(getContext());
					iconCache.put(pi.width, drawable);
				}
				return drawable;
			}
		};
	}

	@Override
	public void loadCityAreas() {
	}

	@Override
	public void refreshItems(final boolean reset, final boolean selection) {
		// A cancelled AsyncTask does not run onPostExecute, so an earlier, slower load cannot
		// overwrite newer results. The isCancelled check below guards the same case.
		if (loadTask2 != null) {
			loadTask2.cancel(true);
			loadTask2 = null;
		}
		loadTask2 = new AsyncTask<Void, Void, Boolean>() {
			private List<OverlayItem> loaded;

			@Override
			protected Boolean doInBackground(Void... args) {
				return loadItems();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result && !isCancelled()) {
					// Results are applied and redrawn only while routeOverlay exists and B is
					// false at delivery time.
					if (routeOverlay != null && !B) {
						routeOverlay.setItems(loaded);
					}
					if (!B && routeOverlay != null) {
						getOverlayController().redraw();
					}
				}
			}

			private Boolean loadItems() {
				try {
					// A synchronized list, since MapDao fills it on the worker thread and
					// onPostExecute later hands it to the overlay on the main thread.
					List<OverlayItem> pois = Collections.synchronizedList(new ArrayList<OverlayItem>());
					boolean clusterPins = false;
					if (itemId >= 0) {
						// Pins are clustered when the zoom is more than 5 levels below the
						// maximum. With a maximum of 20, zoom 14 clusters (14 < 15) and zoom 15
						// does not.
						clusterPins = getMapViewPosition().getZoomLevel() < getZoomLevelMax() - 5 ? true : false;
						// With showTraffic set, the query uses the stored selected bounds instead
						// of the visible map area, so panning does not change which points load.
						if (MapManager.obtain(getApplicationContext()).showTraffic) {
							BoundingBox tileDef2 = BoundingBox.loadSelectedBounds(database);
							MapDao.addSubjectPois(tileDef2, itemId, pois, ItineraryMarkerLayer.this, clusterPins, database);
						} else {
							BoundingBox bounds = getMapViewPosition().getBoundingBox();
							MapDao.addSubjectPois(bounds, itemId, pois, ItineraryMarkerLayer.this, clusterPins, database);
						}
					}

					loaded = pois;
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		};
		loadTask2.execute();
	}

}
