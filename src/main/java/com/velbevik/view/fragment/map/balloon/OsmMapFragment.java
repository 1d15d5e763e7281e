/*
 * Hosts a BigItineraryMarkerLayer map view that shows the current trip. createMap builds the
 * layer, and onLoadFinished puts it into mapContentView, registers this fragment as its balloon
 * handler and gives it the zoom buttons. A loaded cursor starts a load task over the layer's tile
 * bounds, and the task's background step fetches the current trip and loads the cursor's results
 * into the layer. onDataLoaded then refreshes the items, sets the featured accommodation and, in
 * the streets mode, a street path. Balloon and reset events go to the activity when it implements
 * MapViewListener, and to the parent fragment otherwise.
 */
package com.velbevik.view.fragment.map.balloon;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.velbevik.map.MapController;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.BigItineraryMarkerLayer;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.poi.Poi;
import com.velbevik.poi.StreetQueries;
import com.velbevik.poi.Trip;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.tahiti.R;

public class OsmMapFragment extends BaseMapFragment implements BaseMapView.MapListener {

    private AppSection mapMode;
    /**
     * Street entry read in prepareData; -1 means no street path is drawn.
     */
    private int zoomLevel;

    /**
     * This override and the next three only delegate to the base class while marking the methods
     * final.
     */
    @Override
    public final void onAzimuthChanged(float azimuth) {
        super.onAzimuthChanged(azimuth);
    }

    @Override
    public final void onStateChanged(int state) {
        super.onStateChanged(state);
    }

    @Override
    public final boolean isActive() {
        return super.isActive();
    }

    @Override
    public final void applyZoom(float zoom) {
        super.applyZoom(zoom);
    }

    @Override
    public final void onBalloonRequested(org.mapsforge.android.maps.overlay.OverlayItem eventInfo, AirportPoint airportPoint, ItemOverlay2 baseItemOverlay) {
        // Nothing happens without a map or a point.
        if (map == null || airportPoint == null) {
            return;
        }

        ((BigItineraryMarkerLayer) map).updateMarker(airportPoint.asLocation(), "" + airportPoint.nodeIndex, airportPoint.width, airportPoint.height, airportPoint.name, false);
        // The activity takes precedence; the parent fragment is notified only when the activity
        // does not implement the listener, and neither is told when both fail.
        final Activity activity = getActivity();
        if (activity instanceof AbstractMapFragment.MapViewListener) {
            ((AbstractMapFragment.MapViewListener) activity).onZoomChanged(airportPoint.id);
        } else {
            if (getParentFragment() instanceof AbstractMapFragment.MapViewListener) {
                ((AbstractMapFragment.MapViewListener) getParentFragment()).onZoomChanged(airportPoint.id);
            }
        }
    }

    /**
     * Taps on items are ignored.
     */
    @Override
    public final void onItemTap(AirportPoint item) {
    }

    @Override
    public final void onItemLongPress(AirportPoint airportPoint) {
        // A long press only redraws the layer's overlays.
        if (map == null) {
            return;
        }
        ((BigItineraryMarkerLayer) map).refreshOverlays();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.trip_activity_map_view;
    }

    @Override
    public final String getLogTag() {
        return "Map-Trip";
    }

    @Override
    public final void initViews(View rootView) {
        // Both zoom buttons start hidden; onLoadFinished later hands them to the layer.
        rootView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    public final boolean prepareData() {
        Context context = getContext();
        mapMode = AppSection.valueOf(AppSettings.getStoredMapMode(context, AppSection.EXPLORATION.id));
        // Cached with the mode so that onDataLoaded can decide whether to load a street path.
        zoomLevel = AppSettings.getStreetUserEntry(context);
        return true;
    }

    @Override
    public final void onLoadFinished() {
        // getView is used below, so this assumes the fragment's view already exists.
        if (map == null) {
            return;
        }
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) map);
        ((BigItineraryMarkerLayer) map).setBaloonEvenHandler(this);
        ((BigItineraryMarkerLayer) map).setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
    }

    @Override
    public final void initLocation() {
        // Restores the saved map position, if any, using this class as the key and the session.
        ViewUtils.restoreMapPosition((BaseMapView) map, getClass(), hasSavedPosition(), session);
    }

    @Override
    public final void initLocationListener() {
        // Same dispatch order as for balloons: activity first, then parent fragment.
        final Activity activity = getActivity();
        if (activity instanceof AbstractMapFragment.MapViewListener) {
            ((AbstractMapFragment.MapViewListener) activity).onMapReset();
        } else {
            if (getParentFragment() instanceof AbstractMapFragment.MapViewListener) {
                ((AbstractMapFragment.MapViewListener) getParentFragment()).onMapReset();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapMode = null;
    }

    @Override
    public final void onCursorLoaded(Cursor cursor) {
        if (map == null) {
            return;
        }
        // The cursor is wrapped as the task's single param, and doInBackground reads it back from
        // params[0].
        startLoadTask(((BigItineraryMarkerLayer) map).getMapTileDef(),
                false, false, new Object[]{cursor}, true, false);
    }

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox mapTileDef, boolean animateChange, boolean isInvalidated, boolean shouldCancel, boolean shouldSchedule) {
        return new AbstractMapFragment.MapLoadTask(mapTileDef, animateChange, isInvalidated) {
            @Override
            protected final Object doInBackground(Object[] params) {
                // Any failure, including a failed trip fetch, is only logged; the task always
                // returns null.
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(getContext());
                    Trip trip = Trip.fetchCurrent(dao);
                    ((BigItineraryMarkerLayer) map).loadSearchResults(trip.dayNumber, true, trip.shareId, (Cursor) params[0]);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }
        };
    }

    @Override
    public final void onDataLoaded() {
        // The base class runs first, even when the map is gone.
        super.onDataLoaded();
        if (map == null) {
            return;
        }
        try {
            ((BigItineraryMarkerLayer) map).refreshItems(false, true);
            ((BigItineraryMarkerLayer) map).setAccomodation(Poi.loadFeatured(SuggestionDao.getInstance(getContext())));
            // A street path is loaded only in the streets mode and only when a street entry is
            // stored.
            if (mapMode == AppSection.STREETS && zoomLevel != -1) {
                ((BigItineraryMarkerLayer) map).setStreeViewPath(StreetQueries.loadStreetNodes(zoomLevel, SuggestionDao.getInstance(getContext())));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void onLocationUpdated(final Location location, final String nodeIndex, final int markerId, final int iconId, final String label, final boolean zoomHere, int heading, boolean enabled) {
        // Location updates are dropped while there is no map.
        if (map == null) {
            return;
        }
        ((BigItineraryMarkerLayer) map).updateMarker(location, nodeIndex, markerId, iconId, label, zoomHere);
    }

    @Override
    public final MapController createMap(View root) {
        return new BigItineraryMarkerLayer(getContext(), SuggestionDao.getInstance(getContext()));
    }
}
