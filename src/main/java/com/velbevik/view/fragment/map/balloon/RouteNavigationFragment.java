/*
 * Shows a map that, in ROUTAGE mode, computes a route to a stored destination and lets the user
 * page through its turn instructions. prepareData reads ids, coordinates and mode from
 * AppSettings. initLocationListener loads overlays off the UI thread and, for a routable
 * destination, calls requestRoute. requestRoute runs a RouteCalculator, draws the path, caches its
 * zoom and center in routeData and restarts loader 0 with the route key, whose result fills the
 * banner gallery. Page changes move the map marker and zoom, and onMapLoaded tears the route down
 * and stores exploration mode.
 */
package com.velbevik.view.fragment.map.balloon;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.TripDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.map.MapController;
import com.velbevik.model.AppSection;
import com.velbevik.route.Instruction;
import com.velbevik.route.RouteCalculator;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.osm.views.mapview.ItemMapView;
import com.velbevik.osm.views.overlay.ItemOverlay2;
import com.velbevik.poi.Poi;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.PagerAdapterBase;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.map.DirectionsBanner;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.TravelSafetyFilterViews;
import com.velbevik.view.fragment.transport2.TransportModeMapFragment;
import com.velbevik.view.fragment.transport2.TransportModeFragment;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the loader callback for the instruction list, as the map listener for taps and
 * balloons, and as the listener for the transport mode picker added in initViews.
 */
public class RouteNavigationFragment extends OverlayMapFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks,
        BaseMapView.MapListener, TransportModeFragment.TransportModeListener {
    /**
     * Read from AppSettings in prepareData; it picks the branches in initLocationListener,
     * onDataLoaded, getOriginPoint and getRouteRequest, and onDestroy sets it to null.
     */
    private AppSection mode;
    /**
     * Stored start coordinates captured in prepareData; getOriginPoint uses them only when neither
     * equals -500.0.
     */
    private double originLat, originLon;

    /**
     * originId holds the stored end POI id and destinationId the stored start POI id, as assigned
     * in prepareData; -1 in either disables the branches that need it.
     */
    private int originId, destinationId;

    /**
     * Pager of instruction banners; its adapter is a RoutePagerAdapter while a route is shown and
     * null otherwise.
     */
    private BannerGallery directionGallery;

    private View routeContainer, routeModeContainer;

    private TextView estimatedTimeText, destinationText;

    /**
     * Set from the persisted direction in onLoadFinished and then put back to -1; onModeSelected
     * sets it to 0 before recomputing.
     */
    private int selectedIndex;
    /**
     * Created in prepareData and closed in onDestroy; requestRoute gives up with a null result
     * while it is null.
     */
    private TripDao mapDao;

    /**
     * Passed to RouteCalculator.route and picks the error message when no task exists; it can only
     * become true while MapManager reports offline mode.
     */
    private boolean nearbyMode;
    /**
     * Created lazily in requestRoute and cancelled and cleared in requestRoute's onResult,
     * onMapLoaded and onDestroy, so each route request starts with a fresh calculator.
     */
    private RouteCalculator routeTask;
    /**
     * Street path id; street nodes are loaded only when it is not -1 and the mode is STREETS.
     */
    private int streetViewId;
    /**
     * cached zoom level and center of the computed route
     */
    private double[] routeData;

    @Override
    public final int getLayoutId() {
        return R.layout.map_navigation_view;
    }

    @Override
    public final void onLocationUpdated(Location location, String provider, int accuracy, int status, String message,
            boolean enabled, int satellites, boolean forced) {
        super.onLocationUpdated(location, provider, accuracy, status, message, enabled, satellites, forced);
    }

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox box, boolean physicalPositionOverriden,
            boolean showProgressDialog, boolean directionToPoi, boolean hasTransit) {
        // The redraw task does no background work here, so the directionToPoi and hasTransit
        // arguments are not used; routes are drawn by requestRoute instead.
        return new AbstractMapFragment.MapLoadTask(box, physicalPositionOverriden, showProgressDialog) {
            @Override
            protected final Object doInBackground(Object[] params) {
                return null;
            }
        };
    }

    @Override
    public final void initViews(View fragmentView) {
        // Checking the tag first means a second run of initViews, after the child fragment manager
        // has restored its fragments, does not add another mode picker.
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("route_mode_container") == null) {
            TransportModeMapFragment modeFragment = new TransportModeMapFragment();
            fm.beginTransaction().add(R.id.routeModeContainer, modeFragment, "route_mode_container").commit();
        }
        // Both zoom buttons stay hidden, yet onLoadFinished() still hands them to the map view.
        fragmentView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);

        routeContainer = fragmentView.findViewById(R.id.destinationInfoLL);
        // INVISIBLE rather than GONE keeps the destination row's space in the layout; it is shown
        // once a ROUTAGE destination name is known.
        routeContainer.setVisibility(View.INVISIBLE);
        // pageListener is a field initializer, so it already exists when initViews runs and can be
        // registered here.
        directionGallery = TravelSafetyFilterViews.setupBannerGallery((BannerGallery) fragmentView.findViewById(R.id.directionBannerGallery1),
                pageListener, true);

        // Filled by requestRoute's onResult with the estimated travel time, or left empty.
        estimatedTimeText = (TextView) fragmentView.findViewById(R.id.estimatedTime);
        destinationText = (TextView) fragmentView.findViewById(R.id.destinationFinalTV);
    }

    @Override
    public final MapController createMap(View fragmentView) {
        // The map reads its POI data through the shared SuggestionDao instance for this context.
        return new ItemMapView(getContext(), SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final boolean prepareData() {
        Context ctx = getContext();
        MapManager mapManager = MapManager.obtain(getContext());
        // Start and end ids land crosswise in the two fields; getRouteRequest reads the settings
        // again itself instead of using these fields.
        originId = AppSettings.getEndPoiId(ctx);
        destinationId = AppSettings.getStartPoiId(ctx);
        originLat = AppSettings.getStartLat(ctx);
        originLon = AppSettings.getStartLon(ctx);

        // When no mode is stored, the exploration section's id is the fallback value handed to
        // valueOf.
        mode = AppSection.valueOf(AppSettings.getMapMode(ctx, AppSection.EXPLORATION.id));
        // Outside offline mode the subway setting is ignored and nearby routing is off.
        nearbyMode = mapManager.offlineMode
                ? AppSettings.isSubwayAllowed(ctx)
                : false;
        streetViewId = AppSettings.getStreetUserEntry(ctx);
        // A new TripDao is opened on each prepareData; onDestroy closes the last one.
        mapDao = new TripDao(getContext());
        return true;
    }

    /**
     * Banner for one Instruction; the text views and bannerView it fills come from
     * DirectionsBanner.
     */
    final class DirectionViewHolder extends DirectionsBanner<Instruction> {
        public DirectionViewHolder(ViewGroup parent) {
            super(parent);
        }

        /**
         * Distance and turn icon are set at once, while the instruction text arrives later from
         * the background task, so a banner can briefly show no text.
         */
        public final DirectionsBanner bind(final Instruction item, final int position, final Context cont) {
            // the instruction text is built off the UI thread
            AsyncRunner.runInBackground(new BackgroundTask() {
                private final int boundPosition;

                {
                    boundPosition = position;
                }

                @Override
                public final Object compute() throws Exception {
                    // Empty "()" pairs are removed from the built instruction text before it is
                    // shown.
                    return TextUtils2.emptyIfNull(item.buildText(cont, SuggestionDao.getInstance(cont)).replace("()", ""));
                }

                @Override
                public final void onResult(Object result) {
                    String text = (String) result;
                    // The result is dropped when the activity is gone or the banner has no text
                    // view, so a late callback does not touch a dead UI.
                    if (!isActivityGone() && position == boundPosition && instructionsText != null)
                        instructionsText.setText(text);
                }
            });
            // Distances under 0.1 count as none: for example 0.05 gives "", and the distance view
            // is then hidden; 1.5 is formatted in metric or imperial units as the settings say.
            String distance = item.distance < 0.1 ? "" : GeoUtils.formatDistance(item.distance,
                    AppSettings.isMetricDistance(cont), cont);
            if (distance != null && distance.length() > 0) {
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText(distance);
            } else
                distanceText.setVisibility(View.GONE);
            // The turn type is shown through the label text that Instruction.turnIcon returns.
            directionLabel.setText(Instruction.turnIcon(item.turnType, cont));
            return this;
        }
    }

    /**
     * Pages over the instruction list from the loader; onStateChanged also reads the routes list
     * directly to fit the map to all waypoints.
     */
    public final class RoutePagerAdapter extends PagerAdapterBase {
        final List<Instruction> routes;

        public RoutePagerAdapter(List<Instruction> routes) {
            this.routes = routes;
        }

        /**
         * List.get throws for an index outside 0..getCount()-1, so callers must stay in range.
         */
        public final Instruction getItem(int position) {
            return routes.get(position);
        }

        @Override
        public final int getCount() {
            return routes.size();
        }

        /**
         * Each page is a fresh holder whose banner view is returned as the page object. This is
         * why the identity check in isViewFromObject(View, Object) is enough.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            DirectionViewHolder holder = new DirectionViewHolder(container);
            Instruction route = routes.get(position);
            getOriginPoint();
            return holder.bind(route, position, getContext()).bannerView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the banner view itself, so removing it from the container undoes
            // instantiateItem(ViewGroup, int).
            container.removeView((LinearLayout) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // Identity is enough because instantiateItem returns the banner view itself as the
            // page key.
            return view == object;
        }
    }

    /**
     * Keeps the map in step with the selected instruction page.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageSelected(int position) {
            // The index is persisted so onLoadFinished can reselect this page after the
            // instruction list is loaded again.
            AppSettings.setCurrentDirection(position, getContext());
            RoutePagerAdapter adapter = (RoutePagerAdapter) directionGallery.getAdapter();
            Instruction instruction = adapter.getItem(position);
            if (instruction != null) {
                Location location = new Location("");
                location.setLatitude(instruction.location.getLatitude());
                location.setLongitude(instruction.location.getLongitude());
                ((ItemMapView) map).updateUserPosition(location);
                // Builds the two points the zoom must fit: page 0 pairs the origin with the first
                // instruction, and page 3, for example, pairs instruction 3 with instruction 2.
                ArrayList<org.mapsforge.geo.GeoPoint> range = new ArrayList<>();
                if (position == 0) {
                    range.add(getOriginPoint());
                    range.add(instruction.location);
                } else if (position > 0) {
                    int prev = position - 1;
                    if (prev >= 0) {
                        range.add(instruction.location);
                        range.add(adapter.getItem(prev).location);
                    }
                }
                ((ItemMapView) map).getMapViewPosition()
                        .setZoomLevel((byte) (int) GeoUtils.zoomCenterForPoints(range, (BaseMapView) map)[0]);
            }
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public final boolean isActive() {
        return super.isActive();
    }

    @Override
    public final androidx.loader.content.Loader<ArrayList<Instruction>> onCreateLoader(int id, final Bundle args) {
        // Loads the instruction list for the route key under "KY_DATA"; no args or a thrown
        // exception both give null, which onLoadFinished treats as an empty route.
        return new androidx.loader.content.AsyncTaskLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                try {
                    if (args != null) {
                        return mapDao.loadInstructions(args.getString("KY_DATA"));
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // An AsyncTaskLoader does not load on its own when started, so forceLoad starts
                // the query each time.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object dataObj) {
        ArrayList data = (ArrayList) dataObj;
        if (!isActivityGone()) {
            if (data != null && !data.isEmpty()) {
                // A new adapter is set for every delivered list, which resets the pager to its
                // first page.
                directionGallery.setAdapter(new RoutePagerAdapter(data));
                // The saved index is restored only if it lies inside the list: with a saved 4 and
                // 10 instructions page 4 is selected and the map marker moves to instruction 4,
                // while a saved -1 selects nothing.
                selectedIndex = AppSettings.getCurrentDirection(getContext());
                if (data != null && selectedIndex >= 0 && directionGallery.getAdapter() != null &&
                        directionGallery.getAdapter().getCount() > selectedIndex) {
                    directionGallery.setCurrentItem(selectedIndex);
                    Instruction inst = (Instruction) data.get(selectedIndex);
                    if (inst != null && inst.location != null) {
                        ((ItemMapView) map).updateUserPosition(inst.location.asLocation());
                        ((ItemMapView) map).refreshOverlays();
                    }
                }
            } else {
                // Null or empty data clears the pager.
                directionGallery.setAdapter(null);
            }
            // Reset after use so a later load does not reuse this index.
            selectedIndex = -1;
        }
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        // The adapter is cleared so the pager drops the list the loader is resetting; nothing is
        // touched once the activity is gone.
        if (isActivityGone()) {
            return;
        } else directionGallery.setAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();
        if (rootView == null) return;
        // The transport mode picker is shown only in offline mode, the only mode in which
        // onModeSelected acts on a choice.
        routeModeContainer = rootView.findViewById(R.id.routeModeContainer);
        if (routeModeContainer != null)
            routeModeContainer.setVisibility(View.GONE);
        routeModeContainer.setVisibility(MapManager.obtain(getContext()).offlineMode
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    public final void onLoadFinished() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) map);
        ((ItemMapView) map).setBaloonEvenHandler(this);
        ((ItemMapView) map).setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
    }

    @Override
    public final void initLocation() {
        // Restores the saved map position for this fragment class when one was kept.
        ViewUtils.restoreMapPosition((BaseMapView) map, getClass(), hasSavedPosition(), session);
    }

    @Override
    public final void onDataLoaded() {
        // After the data load, opens the map file, sets featured POIs and, in STREETS mode with a
        // street id, the street path; failures are logged and not rethrown.
        super.onDataLoaded();
        if (map == null) return;
        try {
            ((ItemMapView) map).loadMapFile();
            ((ItemMapView) map).setAccomodation(Poi.loadFeatured(SuggestionDao.getInstance(getContext())));
            if (mode == AppSection.STREETS && streetViewId != -1)
                ((ItemMapView) map).setStreeViewPath(StreetQueries.loadStreetNodes(streetViewId,
                        SuggestionDao.getInstance(getContext())));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void initLocationListener() {
        // In the around-me mode the map only centers on the latest cached location, if any, and no
        // route or overlays are loaded.
        if (mode == AppSection.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME) {
            Location recentLoc = LocationCache.getInstance().getRecentLocation();
            if (recentLoc != null) {
                ((ItemMapView) map).getMapViewPosition().setCenter(recentLoc.getLatitude(), recentLoc.getLongitude());
            }
            return;
        }
        // A POI id above 0 from the intent that the map can show ends setup here with that single
        // item.
        int poiToCenter = getActivity().getIntent().getIntExtra("ID_POI_KEY_TO_CENTER", -1);
        if (poiToCenter > 0 && ((ItemMapView) map).showSingleItem(Poi.loadPoiBasic(poiToCenter,
                SuggestionDao.getInstance(getContext())))) {
            return;
        }
        // Loads featured POIs and, by mode, route overlays or a street path in the background; the
        // result is the destination name only when a ROUTAGE route could be set up.
        AsyncRunner.runInBackground(new BackgroundTask<Object>() {
            @Override
            public final Object compute() {
                ((ItemMapView) map).setAccomodation(Poi.loadFeatured(SuggestionDao.getInstance(getContext())));
                switch (mode) {
                    case ROUTAGE: {
                        Poi destination = getRouteRequest();
                        org.mapsforge.geo.GeoPoint origin = getOriginPoint();
                        // The start POI is loaded from destinationId, which holds the stored start
                        // POI id.
                        Poi start = Poi.loadPoiBasic(destinationId, SuggestionDao.getInstance(getContext()));
                        // Without both a destination and an origin, null is returned and the
                        // ROUTAGE branch of onResult does nothing.
                        if (destination != null && origin != null) {
                            ((ItemMapView) map).setRouteOverlays(start, destination);
                            return destination.name;
                        }
                        break;
                    }
                    case STREETS:
                        if (streetViewId != -1) {
                            ((ItemMapView) map).setStreeViewPath(StreetQueries.loadStreetNodes(streetViewId,
                                    SuggestionDao.getInstance(getContext())));
                        }
                        break;
                    default:
                        break;
                }
                return null;
            }

            @Override
            public final void onResult(Object result) {
                try {
                    if (isActivityGone()) {
                        return;
                    }
                    switch (mode) {
                        case ROUTAGE:
                            if (result != null) {
                                // A destination name reveals the route UI and starts route
                                // computation.
                                destinationText.setText(result.toString());
                                directionGallery.setVisibility(View.VISIBLE);
                                routeContainer.setVisibility(View.VISIBLE);
                                requestRoute();
                            }
                            break;
                        case STREETS:
                            break;
                        default:
                            // Other modes end in onMapLoaded, which also writes exploration mode
                            // back to the settings.
                            onMapLoaded();
                            break;
                    }
                } catch (Exception e) {
                }
                super.onResult(result);
            }
        });
    }

    @Override
    public final void onMapLoaded() {
        // The flags are set before releaseEngine so a calculation still running sees it was cancelled and
        // has no key left to load.
        RouteCalculator task = routeTask;
        if (task != null) {
            task.cancelled = true;
            task.routeKey = null;
            task.releaseEngine();
        }
        // The UI and map return to the plain exploration state.
        directionGallery.setAdapter(null);
        directionGallery.setVisibility(View.GONE);
        routeContainer.setVisibility(View.INVISIBLE);
        if (routeModeContainer != null) {
            routeModeContainer.setVisibility(View.GONE);
        }
        ((ItemMapView) map).resetView();
        // Exploration mode and direction -1 are persisted so a restart neither resumes the route
        // nor reselects a page.
        AppSettings.setMapMode(AppSection.EXPLORATION.id, getContext());
        AppSettings.setCurrentDirection(-1, getContext());
        // Clearing the cache makes the next onStateChanged compute the view from the waypoints
        // again.
        routeData = null;
    }

    @Override
    public final void onStateChanged(int newState) {
        // A cached array with zoom, latitude and longitude is applied at once; otherwise the zoom
        // and center are computed in the background from all instructions in the pager.
        if (routeData != null && routeData.length > 2) {
            showRoute(routeData);
            ((ItemMapView) map).refreshOverlays();
        } else {
            AsyncRunner.runInBackground(new BackgroundTask<Object>() {
                @Override
                public final Object compute() throws Exception {
                    RoutePagerAdapter adapter = (RoutePagerAdapter) directionGallery.getAdapter();
                    // With no adapter there is no route, the result is null and onResult falls
                    // back to applyMapTileDef.
                    if (adapter == null) {
                        return null;
                    }
                    List<Instruction> routes = adapter.routes;
                    return GeoUtils.zoomCenterForWaypoints(routes, (BaseMapView) map);
                }

                @Override
                public final void onResult(Object result) {
                    double[] data = (double[]) result;
                    super.onResult(data);
                    if (!isActivityGone()) {
                        // The computed array is cached, so later state changes take the quick path
                        // above.
                        routeData = data;
                        if (routeData != null) {
                            showRoute(routeData);
                            ((ItemMapView) map).refreshOverlays();
                            return;
                        }
                        ((ItemMapView) map).applyMapTileDef();
                    }
                }
            });
        }
        // The superclass handles the state change only when no cached route exists; the background
        // task above may still finish later.
        if (routeData != null && routeData.length > 2) {
            showRoute(routeData);
            ((ItemMapView) map).refreshOverlays();
            return;
        }
        super.onStateChanged(newState);
    }

    @Override
    public final boolean shouldInterceptTouch(int poiId) {
        // A tapped POI is shown alone and zoomed two levels below the map maximum, for example 16
        // when the maximum is 18; returning true consumes the touch.
        Poi item = Poi.loadPoiBasic(poiId, SuggestionDao.getInstance(getContext()));
        if (((ItemMapView) map).showSingleItem(item)) {
            ((ItemMapView) map).getMapViewPosition().setZoomLevel((byte) (((ItemMapView) map).getZoomLevelMax() - 2));
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loader 0 is the one restarted by requestRoute with the route key.
        getLoaderManager().destroyLoader(0);
        mode = null;
        // The DAO is closed and cleared so a background route request still running sees null and
        // stops.
        if (mapDao != null) {
            mapDao.close();
            mapDao = null;
        }
        if (directionGallery != null) {
            directionGallery.setAdapter(null);
            directionGallery = null;
        }
        routeContainer = null;
        routeModeContainer = null;
        estimatedTimeText = null;
        // A running calculator is cancelled so it does not report into a destroyed fragment.
        if (routeTask != null) {
            routeTask.cancel();
            routeTask = null;
        }
        pageListener = null;
        mode = null;
        routeData = null;
    }

    @Override
    public final void onBalloonRequested(org.mapsforge.android.maps.overlay.OverlayItem touchEvent, AirportPoint item, ItemOverlay2 overlay) {
        super.onBalloonRequested(touchEvent, item, overlay);
    }

    @Override
    public final void onItemLongPress(AirportPoint item) {
        super.onItemLongPress(item);
    }

    @Override
    public final void onItemTap(AirportPoint item) {
        // Tapping an item opens the POI pager for the item's id through the child fragment
        // manager.
        CameraFragment.showPoiPager(11000, item.id, item.width, false, 0, getChildFragmentManager());
    }

    @Override
    public final void applyZoom(float zoom) {
        super.applyZoom(zoom);
    }

    @Override
    public final void onAzimuthChanged(float value) {
        ((ItemMapView) map).setNorthOrientation(Math.round(value));
    }

    /**
     * Applies a cached route view: element 0 is the zoom, 1 the latitude and 2 the longitude, so
     * {15.0, 59.9, 10.7} zooms to 15 at that point; arrays of three or fewer elements, such as the
     * empty one a failed request returns, change nothing.
     */
    private void showRoute(double[] points) {
        try {
            if (points != null && points.length > 2) {
                ((ItemMapView) map).getMapViewPosition().setZoomLevel((byte) (int) points[0]);
                ((ItemMapView) map).getMapViewPosition().setCenter(new org.mapsforge.geo.GeoPoint(points[1], points[2]));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Computes a route from the current or stored origin to the destination off the UI thread,
     * under a loading dialog, then shows it and loads its instructions.
     */
    public final void requestRoute() {
        AsyncRunner.runInBackground(new BackgroundTask<Object>() {
            @Override
            public final void onPrepare() {
                // The dialog is shown before compute runs and dismissed at the start of onResult.
                ActivityNavigator.showInfoDialog(645, getString(R.string.Cancel),
                        getString(R.string.We_are_computing_the_route_to_your_destination),
                        getFragmentManagerOrNull());
            }

            @Override
            public final Object compute() throws Exception {
                System.gc();
                Poi req = getRouteRequest();
                Context context = getContext();
                Location loca;
                org.mapsforge.geo.GeoPoint origin;
                // With geolocation enabled and a known device position, that position becomes the
                // origin and is stored as the start coordinates, which getRouteRequest reads on
                // its next call.
                if (AppSettings.isGeoLoc(context) && (loca = ((ItemMapView) map).getLastLocation()) != null) {
                    origin = new org.mapsforge.geo.GeoPoint(loca);
                    AppSettings.setStartLat((float) origin.getLatitude(), context);
                    AppSettings.setStartLon((float) origin.getLongitude(), context);
                } else {
                    origin = null;
                }
                if (origin == null) // no usable device position, use the stored start point
                    origin = getOriginPoint();
                // When origin and destination share a position, null is returned; with no task
                // left over, onResult then resets the map and shows an error message.
                if (GeoUtils.isSameLatLong(req, origin)) {
                    return null;
                }

                // An existing calculator is reused; a new one is made only while the activity is
                // alive.
                RouteCalculator task = routeTask;
                if (!isActivityGone() && task == null) {
                    task = new RouteCalculator(context, SuggestionDao.getInstance(getContext()));
                    routeTask = task;
                }
                TripDao dao = mapDao;

                if (isActivityGone() || task == null || dao == null) {
                    return null;
                }
                task.route(context, req, origin, dao, nearbyMode);
                // A found, uncancelled route is drawn and its view array returned; any other
                // outcome returns an empty array, which showRoute ignores.
                if (!task.cancelled && task.found) {
                    return ((ItemMapView) map).showPath(dao.loadRoutePoints(task.routeKey), task.pending);
                }
                return new double[0];
            }

            @Override
            public final void onResult(Object obj) {
                double[] data = (double[]) obj;
                if (!isActivityGone()) {
                    try {
                        MessageDialog.dismissLoading(getFragmentManagerOrNull());
                        // Only a found, uncancelled route is cached, shown and turned into
                        // instructions.
                        if (routeTask != null && !routeTask.cancelled && routeTask.found) {
                            routeData = data;
                            showRoute(data);
                            estimatedTimeText.setText("");
                            // The time is shown only below 90.0; for example 42.7 is formatted
                            // from 42 and shown as " ~" plus the text, while 120.0 leaves the
                            // field empty.
                            if (routeTask.travelTime < 90.0) {
                                String time = LocalDateFormats.formatMinutes((int) routeTask.travelTime, true, getContext());
                                if (!TextUtils2.isBlank(time))
                                    estimatedTimeText.setText(String.format(" ~%s", time));
                            }
                            // The route key goes to loader 0, whose onLoadFinished fills the
                            // instruction pager.
                            Bundle args = new Bundle();
                            args.putString("KY_DATA", routeTask.routeKey);
                            getLoaderManager().restartLoader(0, args, RouteNavigationFragment.this);
                            // Even a found route resets the map and shows a message for these two
                            // error codes.
                            int msgId = routeTask.errorCode;
                            if (msgId == R.string.No_public_transport_near_POI
                                    ||
                                    msgId == R.string.There_is_no_foot_path_between_specified_locations__
                            ) {
                                onMapLoaded();
                                ((BaseMtripActivity) getActivity()).showMessage(routeTask.errorCode);
                            }
                            ((ItemMapView) map).refreshOverlays();
                        } else if (routeTask != null) {
                            int msgId = routeTask.errorCode;
                            // Error code 1 shows the destination as a single item before the
                            // reset; all other codes reset, and two of them also show a message.
                            if (msgId != 1) {
                                if (msgId == R.string.No_public_transport_near_POI ||
                                        msgId == R.string.We_cannot_calculate_the_routing_between_the_specified_locations
                                ) {
                                    onMapLoaded();
                                    ((BaseMtripActivity) getActivity()).showMessage(routeTask.errorCode);
                                } else
                                    onMapLoaded();
                            } else {
                                ((ItemMapView) map).showSingleItem(getRouteRequest());
                                onMapLoaded();
                            }
                        } else {
                            // Without a calculator, the message depends on whether nearby routing
                            // was requested.
                            onMapLoaded();
                            if (nearbyMode)
                                ((BaseMtripActivity) getActivity()).showMessage(R.string.No_public_transport_near_POI);
                            else
                                ((BaseMtripActivity) getActivity()).showMessage(R.string.We_cannot_calculate_the_routing_between_the_specified_locations);
                        }

                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    } finally {
                        // The calculator is always released here, so the next request builds a new
                        // one; the route key was already copied into the loader args.
                        if (routeTask != null) {
                            routeTask.cancel();
                            routeTask = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the stored coordinates in ROUTAGE mode when neither equals -500.0 and originId is
     * set; failing that, with both ids set, the POI for destinationId, which holds the start POI
     * id; otherwise null.
     */
    public final org.mapsforge.geo.GeoPoint getOriginPoint() {
        if (mode == AppSection.ROUTAGE && originLat != -500.0 && originLon != -500.0 && originId != -1) {
            return new org.mapsforge.geo.GeoPoint(originLat, originLon);
        } else if (mode == AppSection.ROUTAGE && originId != -1 && destinationId != -1) {
            return Poi.loadPoiBasic(destinationId, SuggestionDao.getInstance(getContext()));
        }
        return null;
    }

    /**
     * Reads the settings afresh on each call, so coordinates stored by requestRoute are seen;
     * local ids shadow the fields of the same names.
     */
    public final Poi getRouteRequest() {
        int destinationId = AppSettings.getEndPoiId(getContext());
        int originId = AppSettings.getStartPoiId(getContext());
        double lat = AppSettings.getStartLat(getContext());
        double lon = AppSettings.getStartLon(getContext());
        boolean directionToAccomodation = mode == AppSection.ROUTAGE;
        Poi result = null;
        // Both branches load the end POI; it is returned in ROUTAGE mode with an end id and either
        // usable coordinates or a start id, so coordinates of -500.0 and a start id of -1 give
        // null.
        if (directionToAccomodation && lat != -500.0 && lon != -500.0 && destinationId != -1)
            result = Poi.loadPoiBasic(destinationId, SuggestionDao.getInstance(getContext()));
        else if (directionToAccomodation && destinationId != -1 && originId != -1)
            result = Poi.loadPoiBasic(destinationId, SuggestionDao.getInstance(getContext()));
        return result;
    }

    @Override
    public final void onModeSelected(int modeId) {
        MapManager mapManager = MapManager.obtain(getContext());
        // Outside offline mode every choice is ignored and nearby routing stays off.
        if (!mapManager.offlineMode) {
            nearbyMode = false;
            return;
        }
        switch (modeId) {
            // Modes 1 and 2 differ only in nearbyMode; both clear the saved direction and
            // recompute the route, while mode 3 only turns nearby routing off.
            case 1:
                nearbyMode = false;
                selectedIndex = 0;
                AppSettings.setCurrentDirection(-1, getContext());
                requestRoute();
                break;
            case 2:
                nearbyMode = true;
                selectedIndex = 0;
                AppSettings.setCurrentDirection(-1, getContext());
                requestRoute();
                break;
            case 3:
                nearbyMode = false;
                break;
            default:
                break;
        }
    }

    @Override
    public final String getLogTag() {
        return "Map-Routing";
    }
}
