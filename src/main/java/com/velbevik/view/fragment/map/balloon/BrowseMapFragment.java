/*
 * Shows a trip's itinerary markers, using values kept in the session under keys supplied by the
 * host. prepareData reads the trip id first, and createMap then builds the marker layer from it
 * plus a category list and municipality. Each cursor result starts a redraw task that loads the
 * main trip's search results into the layer. Balloon taps on point items, or on items matching the
 * trip id, are reported to a MapViewListener activity or, failing that, a parent fragment.
 */
package com.velbevik.view.fragment.map.balloon;

import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.ItineraryMarkerLayer;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.TitledItem;
import com.tahiti.R;

import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.ArrayList;

public class BrowseMapFragment extends OverlayMapFragment<ItineraryMarkerLayer> {

    /**
     * Current subject id from the session, 0 when none is stored; read by createMap and the
     * balloon handler.
     */
    private int tripId;

    @Override
    public final ItineraryMarkerLayer createMap(View root) {
        // Uses tripId as set by prepareData, so that must already have run. The host's getCategoryKey()
        // and getId() values serve as session keys.
        TitledItem host = findHost();
        // Both session strings fall back to the defaults given here when their keys are absent.
        return new ItineraryMarkerLayer(getActivity(),
                SuggestionDao.getInstance(
                        getContext()), tripId,
                TextUtils2.parseIntList(session.getString(host.getCategoryKey(), ""), (ArrayList) null),
                session.getString(host.getMunicipalityKey(), ""));
    }

    @Override
    public final void onItemTap(AirportPoint selected) {
    }

    @Override
    public final void onBalloonRequested(OverlayItem e, AirportPoint selected, ItemOverlay2 overlay) {
        if (isActivityGone()) {
            return;
        }
        // Both guards run before the superclass sets the tap handler, so a missing item or
        // selection leaves the handler unchanged.
        if (selected == null || e == null) {
            return;
        }

        super.onBalloonRequested(e, selected, overlay);

         // selected.width is compared with tripId as it stands; any other tap only sets the tap
         // handler.
         if( e instanceof BaseMapView.PointItem || selected.width == tripId) {
            if (getActivity() instanceof MapViewListener) {
                // The activity listener is asked first and gets the selected id. The parent is
                // used only when the activity is not a listener, and its return value is ignored.
                if (!((MapViewListener) getActivity()).onZoomChanged(selected.id)) {
                    return;
                }
            } else if (getParentFragment() instanceof MapViewListener) {
                ((MapViewListener) getParentFragment()).onZoomChanged(selected.id);
            }
        }
    }

    @Override
    public final void onItemLongPress(AirportPoint selected) {
        if (map == null) {
            return;
        }
        map.refreshOverlays();
    }


    @Override
    public final void initViews(View root) {
        // Hidden at start; onLoadFinished passes these same buttons to the map.
        root.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        root.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.guide_browser_map_activity_map_view;
    }

    @Override
    public final String getLogTag() {
        return "Map-Browse";
    }

    @Override
    public final boolean prepareData() {
        TitledItem host = findHost();
        // Must run before createMap, which reads tripId.
        tripId = session.getInt(host.getCurrentSubjectKey(), 0);
        return true;
    }

    @Override
    public final void onLoadFinished() {
        LinearLayout contentView = (LinearLayout) getView()
                .findViewById(R.id.mapContentView);
        contentView.addView((View) map);
        map.setBaloonEvenHandler(this);

        map.setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
    }

    @Override
    public final void initLocation() {
        ViewUtils.restoreMapPosition(map, getClass(),
                hasSavedPosition(), session);
    }

    @Override
    public final void initLocationListener() {
        // The activity takes precedence, so at most one listener gets onMapReset.
        if (getActivity() instanceof MapViewListener) {
            ((MapViewListener) getActivity()).onMapReset();
        } else if (getParentFragment() instanceof MapViewListener) {
            ((MapViewListener) getParentFragment()).onMapReset();
        }
    }

    @Override
    public final void onCursorLoaded(Cursor result) {
        if (map == null) {
            return;
        }
        // Reuses the current tile definition and passes the cursor inside an Object array to the
        // load task; nothing happens before the map exists.
        BoundingBox tileInfo = map.getMapTileDef();
        startLoadTask(tileInfo, false, false, new Object[]{result}, true, false);
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox mapTileDef, boolean enableMyLocation, boolean zoomToFull, boolean showOther, boolean showPoiChanged) {
        return new MapLoadTask(mapTileDef, enableMyLocation, zoomToFull) {
            @Override
            protected Object doInBackground(Object... strings) {
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(getContext());
                    // Any exception here, including one from the main trip lookup, is logged and
                    // the task still returns null.
                    Trip main = Trip.getMainTrip(dao);

                    map.loadSearchResults(
                            main.dayNumber,
                            showOther,
                            main.shareId,
                            TripVisitDao.queryPoisExcluding("", dao));
                    map.getOverlayController().redraw();

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    CommonUtils.closeCursor((Cursor) null);
                }
                return null;
            }

        };
    }

    @Override
    public final void onDataLoaded() {
        super.onDataLoaded();
        if (map == null) {
            return;
        }
        try {
            map.loadMapFile();
            // Shares the try with loadMapFile, so if loading the map file throws, the featured
            // places are not set.
            map.setAccomodation(Poi.loadFeatured(SuggestionDao.getInstance(getContext())));
        } catch (Exception o) {
            ExceptionReporter.logException(o, false);
        }
    }

    @Override
    public final void onLocationUpdated(Location location, String mapFile,
                                     int geoRotationDegree,
                                     int correctedBearingDegree, String stage,
                                     boolean active, int rotationDuration,
                                     boolean zoomToLocation) {
        if (map == null) {
            return;
        }
        // With zoomToLocation the map centres on the location and redraws; otherwise only the
        // marker moves, with both rotation degrees and the stage.
        if (zoomToLocation) {
            centerOnLocation(location);
            map.getOverlayController().redraw();
        } else {
            map.updateMarker(location, "", geoRotationDegree, correctedBearingDegree, stage, true);
        }
    }

}
