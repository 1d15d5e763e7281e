/*
 * Shows one airport's map and frames it around the gates tied to a flight, all driven by fragment
 * arguments. loadMapInBackground builds the overlay, pads and zoom-limits the airport's bounding
 * box, and collects gate points into pendingFlights. It takes the departure gate and, when a
 * previous flight id is given, that flight's arrival gate. Its result callback attaches the map
 * view, resumes it and calls initLocation, which picks the camera target from those points.
 * Balloon taps and long presses go to the parent host, and map changes redraw the overlays through
 * refreshMapView.
 */
package com.velbevik.view.fragment.map.balloon;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.AirportOverlay;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import org.json.JSONObject;
import org.mapsforge.geo.GeoPoint;
import org.mapsforge.android.maps.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Map for one airport, chosen by the "iata" argument. A tap on a balloon or a long press only
 * passes the selection to a parent view.fragment.airport.AirportMapFragment.MapHost; with no such parent, both gestures
 * do nothing.
 */
public class AirportMapFragment extends BaseMapFragment<AirportOverlay> implements
        BaseMapView.MapListener {

    /**
     * Found and hidden in initViews, handed to the map in onLoadFinished and released in
     * onDestroy, so onLoadFinished must run after initViews.
     */
    private View balloonLayout;

    /**
     * Points the camera should frame; emptied at the start of each background load, filled during
     * it, then read by initLocation.
     */
    private final ArrayList<GeoPoint> pendingFlights = new ArrayList<GeoPoint>();
    /**
     * Gate point taken from the previous flight's arrival data; set only when the arguments name a
     * previous flight with an arrival gate and arrival airport.
     */
    private AirportPoint gateArrival;
    /**
     * Gate point for the "gate" argument; initLocation falls back to it when pendingFlights is
     * empty.
     */
    private AirportPoint gateDeparture;


    @Override
    public final AirportOverlay createMap(View root) {
        return createMapView();
    }

    @Override
    public final void onBalloonRequested(OverlayItem e, AirportPoint selected, ItemOverlay2 sourceOverlay) {
        if (getParentFragment() instanceof com.velbevik.view.fragment.airport.AirportMapFragment.MapHost) {
            ((com.velbevik.view.fragment.airport.AirportMapFragment.MapHost) getParentFragment()).onLocationSelected(selected);
        }
    }

    @Override
    public final void onItemLongPress(AirportPoint selected) {
        if (getParentFragment() instanceof com.velbevik.view.fragment.airport.AirportMapFragment.MapHost) {
            ((com.velbevik.view.fragment.airport.AirportMapFragment.MapHost) getParentFragment()).onLocationSelected(selected);
        }
    }

    @Override
    public final void initViews(View root) {
        View contentLayout = root.findViewById(R.id.mapContentView);
        // The literal colour is parsed first, with the mapBkgColor resource passed as the
        // alternative.
        contentLayout.setBackgroundColor(CommonUtils.parseColorOr("#f2efe9",
                ContextCompat.getColor(getContext(),
                        R.color.mapBkgColor)));
        // balloon
        balloonLayout = root.findViewById(R.id.balloon_main_layout);
        // The balloon starts hidden; the map is given this view in onLoadFinished.
        balloonLayout.setVisibility(View.GONE);

        // zoom buttons
        root.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        // Both zoom buttons stay hidden on this map.
        root.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public final String getLogTag() {
        return "Map";
    }

    public final AirportOverlay createMapView() {
        // Requires an "iata" argument; getArguments() is dereferenced directly, so the fragment
        // must have arguments.
        return new AirportOverlay(getContext(),
                SuggestionDao.getInstance(
                        getContext()),
                getArguments().getString("iata"));
    }

    @Override
    public final boolean prepareData() {
        return true;
    }

    @Override
    public final void onLoadFinished() {
        // The map view goes into mapContentView, which is cast to LinearLayout, so the layout must
        // declare it as one.
        LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.mapContentView);
        contentView.addView((View) map);
        // Routes balloon and long-press events back to this fragment.
        map.setBaloonEvenHandler(this);
        map.setNewViewBalon(balloonLayout);
    }

    @Override
    public final void initLocation() {
        Location lastKnown = LocationCache.getInstance().getRecentLocation();
        BoundingBox tileDef = map.getMapTileDef();

        // Priority order: a cached location inside the box comes first, then the gate points, then
        // the departure gate alone, and otherwise the stored tile definition. With maxZoom set to
        // 19 by the loader, a cached location is shown at zoom 18.
        if (lastKnown != null && tileDef.contains(lastKnown)) {
            byte currentZoom = (byte) (tileDef.maxZoom - 1);
            map.moveToLocation(lastKnown, currentZoom);
        } else {
            // pendingFlights holds one point per gate that was found, or whatever
            // loadAirportLocations added for a gate that was not found.
            if (pendingFlights != null && !pendingFlights.isEmpty()) {
                if (pendingFlights.size() == 1) {
                    if (pendingFlights.get(0) != null) {
                        // A single point is shown at full maxZoom, one step closer than the other
                        // single-location cases.
                        map.moveToLocation(pendingFlights.get(0).asLocation(), (byte)(tileDef.maxZoom));
                    }
                } else {
                    // Two or more points, such as the departure gate and the previous arrival
                    // gate, are framed together.
                    map.zoomToPoints(pendingFlights);
                }
            } else {
                if (tileDef.contains(gateDeparture)) {
                    Location gateLocation = gateDeparture.asLocation();
                    byte currentZoom = (byte) (tileDef.maxZoom - 1);
                    map.moveToLocation(gateLocation, currentZoom);
                } else {
                    // BaseMapFragment ignores the state value and just reapplies the map's tile
                    // definition.
                    super.onStateChanged(4);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view reference so the destroyed fragment no longer holds the balloon layout.
        balloonLayout = null;
    }

    @Override
    public final boolean shouldInterceptTouch(int locationId) {
        // Loads the tapped POI and asks the map to show only it; on success the map jumps to its
        // maximum zoom and true marks the touch as handled.
        if (map.showSingleItem(Poi.loadPoiBasic(locationId, SuggestionDao.getInstance(getContext())))) {
            map.getMapViewPosition().setZoomLevel(map.getZoomLevelMax());
            return true;
        }
        return false;
    }

    @Override
    public final void loadMapInBackground() {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return loadData();
            }

            // Returns prepareData's result, which is true here, once all steps pass. Any exception
            // outside the inner map-creation try is logged and gives false, which onResult treats
            // as nothing to show.
            private Boolean loadData() {
                try {
                    // Cleared so that a repeated load does not frame stale points.
                    pendingFlights.clear();
                    boolean result = prepareData();

                    // If building the overlay throws, the error is logged and the load goes on
                    // with the map field as it was.
                    try {
                        getView();
                        map = createMapView();
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }

                    Bundle bundle = getArguments();
                    // For example, "JFK" gives "jfk_airport"; Locale.ROOT keeps the lowercasing
                    // independent of the device language.
                    String tileFile = TextUtils2.emptyIfNull(bundle.getString("iata"))
                            .toLowerCase(Locale.ROOT) + "_airport";
                    BoundingBox tileDef = BoundingBox.selectByGuide(tileFile, SuggestionDao.getInstance(getContext()));
                    // Pads each edge by 0.001 degrees and clamps to valid ranges: a maxLatitude of
                    // 89.9995 becomes min(90.0005, 90.0) = 90.0.
                    tileDef.maxLatitude = Math.min(tileDef.maxLatitude + 0.001, 90.0);
                    tileDef.maxLongitude = Math.min(tileDef.maxLongitude + 0.001, 180.0);
                    tileDef.minLatitude = Math.max(tileDef.minLatitude - 0.001, -90.0);
                    tileDef.minLongitude = Math.max(tileDef.minLongitude - 0.001, -180.0);
                    // Zoom is fixed to 10..19 whatever the stored box says, so initLocation's
                    // maxZoom - 1 is 18.
                    tileDef.minZoom = 10;
                    tileDef.maxZoom = 19;
                    map.showMapDef(tileDef, false, false);

                    String gate = bundle.getString("gate");
                    // The gate lookup runs only for a non-blank gate argument; is_arrival is false
                    // when the key is absent.
                    if (!TextUtils2.isBlank(gate)) {
                        gateDeparture = AirportPoint
                                .findAirport(gate, bundle.getString("iata"), bundle.getString("terminal"),
                                        bundle.getBoolean("is_arrival"),
                                        SuggestionDao.getInstance(
                                                getContext()));
                        // The map receives the lookup result even when it is null.
                        map.setGateDepArr(gateDeparture);
                        if (gateDeparture != null) {
                            pendingFlights.add(gateDeparture);
                        } else {
                            // Without an exact gate match, the gate, airport and terminal are
                            // handed to loadAirportLocations along with pendingFlights and this
                            // fragment.
                            AirportPoint.loadAirportLocations(pendingFlights, gate,
                                    bundle.getString("iata"), bundle.getString("terminal"),
                                    AirportMapFragment.this, SuggestionDao.getInstance(getContext()));
                        }
                    }
                    // Bundle.getInt yields 0 for a missing key, so the previous-flight branch runs
                    // only for a positive id.
                    int previousFlightId = bundle.getInt("previous_flight_id");
                    if (previousFlightId > 0) {
                        // A response that is not valid JSON throws here and is caught below, so
                        // the whole load reports false.
                        JSONObject previousFlight = new JSONObject(
                                TripDataHelper.getDestinationVisits(previousFlightId, SuggestionDao.getInstance(getContext())));
                        String arrivalGate;
                        // The estimated arrival gate is preferred; optString gives an empty string
                        // for a missing key, which counts as blank and falls back to arrival_gate.
                        if (!TextUtils2.isBlank(previousFlight.optString("estimated_arrival_gate"))) {
                            arrivalGate = previousFlight.optString("estimated_arrival_gate");
                        } else {
                            arrivalGate = previousFlight.optString("arrival_gate");
                        }
                        // Needs a gate, a live activity and an arrival airport object, whose iata
                        // code is read below. The terminal follows the same estimated-first rule.
                        if (!TextUtils2.isBlank(arrivalGate) && !isActivityGone()
                                && previousFlight.optJSONObject("transport_arrival_airport") != null) {
                            String terminal;
                            String terminalEstimated = previousFlight.optString("estimated_arrival_terminal");
                            if (!TextUtils2.isBlank(terminalEstimated)) {
                                terminal = terminalEstimated;
                            } else {
                                terminal = previousFlight.optString("arrival_terminal");
                            }

                            String airportypr = previousFlight.optJSONObject("transport_arrival_airport").optString("iata");

                            // Looked up as an arrival at the previous flight's arrival airport,
                            // which can differ from this fragment's iata.
                            gateArrival = AirportPoint.findAirport(arrivalGate, airportypr, terminal, true, SuggestionDao.getInstance(getContext()));
                            map.setGateArrDep(gateArrival);
                            if (gateArrival != null) {
                                pendingFlights.add(gateArrival);
                            } else {
                                AirportPoint.loadAirportLocations(pendingFlights, arrivalGate, airportypr, terminal, AirportMapFragment.this, SuggestionDao.getInstance(getContext()));
                            }
                        }
                    }
                    // BaseMapFragment's onDataLoaded loads the map file, logging any failure.
                    onDataLoaded();
                    return result;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return false;
            }

            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(Object result) {
                // The cast holds because loadData always returns a Boolean.
                Boolean success = (Boolean) result;
                // Nothing happens for a failed load or when the activity is gone.
                if (!isActivityGone()) {
                    if (success) {
                        if (map != null && !isActivityGone()) {
                            // The steps run in order: attach the view and set handlers, enable
                            // location, resume, then place the camera.
                            onLoadFinished();
                            map.setEnableMyLocation(true);
                            map.resume();
                            initLocation();
                        } else if (map == null && !isActivityGone()) {
                            onNoMapAvailable();
                        }
                        // refreshMapView checks map itself, so this call does nothing when no map
                        // exists.
                        refreshMapView();
                    }
                }
            }
        });
    }


    @Override
    public final MapLoadTask createRedrawTask(BoundingBox mapTileDef, boolean enableMyLocation,
                                         boolean zoomToFull, boolean showOther,
                                         boolean includeEverything) {
        // The background step does no work and returns null.
        return new MapLoadTask(mapTileDef, enableMyLocation, zoomToFull) {
            @Override
            protected Object doInBackground(Object... strings) {
                return null;
            }
        };
    }

    @Override
    public final void onItemTap(GeoPoint gp) {
        // Refreshes items before animating the centre to the tapped point.
        refreshMapView();
        map.getMapViewPosition().animateTo(gp);
    }

    @Override
    public final void onMapStateChanged(boolean centerOnMe, boolean zoomChanged,
                                     boolean centerChanged, boolean measurementChanged) {
        // Every change, whatever the flags, triggers a full item refresh and redraw.
        refreshMapView();
    }

    public final void refreshMapView() {
        // Skips when the map is missing or the activity is gone; items are refreshed before the
        // overlay controller redraws.
        if (map != null && !isActivityGone()) {
            map.refreshItems(false, true);
            map.getOverlayController().redraw();
        }
    }

    @Override
    public final void onItemTap(AirportPoint selected) {
    }

    @Override
    public final void initLocationListener() {
    }

}
