/*
 * Base for map screens generic over a MapController type: after the activity is created it runs
 * prepareData and createMap on a background thread, then on the UI thread finishes setup through
 * onLoadFinished, initLocation, initLocationListener and enabling my-location before resuming the
 * map. The shared map field is the hub: lifecycle callbacks resume, pause, save or destroy it,
 * location updates move it, and most accessors return a fallback while it is null. Subclasses
 * supply layout, views, controller creation and location wiring through abstract hooks, and
 * redraws go through startLoadTask, which throttles MapLoadTask runs to one per second unless
 * forced.
 */
package com.velbevik.view.fragment.map;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.LocationSensorFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

/**
 * Base map fragment
 * 
 * @param <T> parametrized controller
 */
public abstract class AbstractMapFragment<T extends MapController> extends LocationSensorFragment implements MapLinkView.ResultCallback, WaitingGPSFragment.GpsStateListener {
    
    /**
     * Sentinel outside any valid latitude or longitude range, available to subclasses.
     */
    protected final double invalidCoordinate = -500;
    
    /**
     * Time of the last startLoadTask run in epoch milliseconds; -1 means none yet, and onDestroy
     * sets it back so the next request is not throttled.
     */
    private long lastExecuteTime = -1L;
    
    /**
     * Controller built by createMap on the background thread; null until loading finishes, when
     * creation fails, and after onDestroy.
     */
    public T map;
    /**
     * Latest task started by startLoadTask; cancelMapTask stops it and clears the reference.
     */
    private MapLoadTask mapTask;
    
    @Override
    public void onAzimuthChanged(float degree) {
        // Each compass reading is handed to the subclass zoom hook as an azimuth in degrees.
        applyZoom(degree);
    }
    
    @Override
    public boolean isActive() {
        // Returns true while no controller exists or once the hosting activity is gone.
        return this.map == null || isActivityGone(); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters to subclasses: setupComponents runs first, then initViews with the
        // inflated layout.
        setupComponents();
        initViews(view);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String logTag = getLogTag();
        getContext();
        AnalyticsReporter.logActivityView(logTag);
        // Loading starts only here, after the view exists, because createMap is given getView().
        loadMapInBackground();
    }
    
    protected void loadMapInBackground() {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public void onPrepare() {
            }

            @Override
            public Object compute() throws Exception {
                // Runs off the UI thread: prepares data and builds the controller, yielding a
                // Boolean.
                return loadMap();
            }

            @Override
            public void onResult(Object result) {
                // loadMap returns either a boxed boolean or Boolean.FALSE, never null, so this
                // unboxing cannot meet null.
                final boolean loaded = (Boolean) result;
                // Stops when the screen is gone or prepareData reported false, even if a
                // controller was created; that map is then not resumed here.
                if (isActivityGone() || !loaded) {
                    return;
                }
                if (map != null && !isActivityGone()) {
                    onLoadFinished();
                    // With the OSM layer off the default box is shown here on the UI thread; with
                    // it on, loadMap already showed it in the background, but only outside
                    // BaseMapFragment.
                    if (!shouldShowOsmLayer()) {
                        map.showMapDef(BoundingBox.getDefaultBox(SuggestionDao.getInstance(getContext())), false, false);
                    }
                    // Activity state is rechecked before each later step so no hook runs after the
                    // screen is gone.
                    if (!isActivityGone()) {
                        AbstractMapFragment.this.initLocation();
                        if (!isActivityGone()) {
                            AbstractMapFragment.this.initLocationListener();
                            if (!isActivityGone()) {
                                map.setEnableMyLocation(true);
                            }
                        }
                    }
                    // Resumed whenever map exists at this point, even if the activity went away
                    // during the steps above.
                    map.resume();
                } else if (map == null && !isActivityGone()) {
                    // Reached when prepareData succeeded but createMap threw or returned null.
                    onNoMapAvailable();
                }
            }
        });
    }
    
    private Boolean loadMap() {
        try {
            // Data is prepared before the controller is created; this result becomes the task
            // result whatever happens to createMap.
            final boolean loaded = AbstractMapFragment.this.prepareData();
            try {
                // A failing createMap is logged and leaves map null, which onResult then reports
                // through onNoMapAvailable.
                map = createMap(getView());
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            // BaseMapFragment subclasses skip both the background default box and onDataLoaded.
            if (!(this instanceof BaseMapFragment)) {
                if (shouldShowOsmLayer() && map != null) {
                    BoundingBox bounds = BoundingBox.getDefaultBox(SuggestionDao.getInstance(getContext()));
                    map.showMapDef(bounds, false, false);
                }
                onDataLoaded();
            }
            return loaded;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
        // Any exception from prepareData or the later steps ends here as FALSE, so onResult does
        // nothing.
        return Boolean.FALSE;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            // Before the first load completes map is still null; the load path resumes it instead.
            map.resume();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (map == null) {
            return;
        }
        map.pause();
        ViewUtils.saveMapPosition(map, getFragmentClass(), session, getContext());
    }
    
    @Override
    public void onLocationUpdate(int type, int status, Location location) {
        super.onLocationUpdate(type, status, location);
        try {
            if (map != null && !isActivityGone()) {
                // Only status 2 or 800 count as a GPS fix; other statuses still update the marker
                // but do not recenter.
                boolean gpsLocation = status == 2 || status == 800;
                map.setCurrentLocation(location, gpsLocation);
                if (gpsLocation) {
                    centerOnLocation(location);
                }
            }
        } catch (final Exception e) {
            // Controller errors are logged so they do not escape the location callback.
            ExceptionReporter.logException(e, false);
        }
    }
    
    @Override
    public void onDestroy() {
        getClass().getName();
        super.onDestroy();
        try {
            // If destroy throws, map keeps its reference; the error is logged and task cancelling
            // still runs.
            if (map != null) {
                map.destroy();
            }
            map = null;
        } catch (final Exception e) {
            ExceptionReporter.logException(e, false);
        }
        cancelMapTask();
        // With the timestamp reset, the next startLoadTask call is never throttled.
        lastExecuteTime = -1L;
    }
    
    protected final void cancelMapTask() {
        if (mapTask != null) {
            // stopTask flags and cancels the task; dropping the reference makes a second call a
            // no-op.
            mapTask.stopTask();
            mapTask = null;
        }
    }
    
    public final void centerOnLocation(Location mCurrentGoogleLocation) {
        // Keeps the current zoom; map is used without a null check, so it must already exist.
        setLocationAndZoom(mCurrentGoogleLocation, map.getZoomLevel());
    }
    
    public final void setLocationAndZoom(Location loc, byte zoom) {
        map.moveToLocation(loc, zoom);
    }
    
    /**
     * Overriding this changes the saved-position keys built below and the class passed when saving
     * in onPause.
     */
    public Class getFragmentClass() {
        return this.getClass();
    }
    
    public org.mapsforge.geo.GeoPoint getCenterPoint() {
        if (map == null) {
            // null signals that no controller exists yet.
            return null;
        }
        return map.getCenterPoint();
    }
    
    public int getZoomLevel() {
        if (map == null) {
            // -1 signals that no controller exists yet.
            return -1;
        }
        return map.getZoomLevel();
    }
    
    @Override
    public final boolean isConfirmed() {
        return true;
    }

    @Override
    public final void onConfirmed() {
        // The selected box is used unless it is missing or not a guide box; then, only with the
        // free-guide setting, the selected guide box replaces it, and that may also be null.
        BoundingBox bounds = BoundingBox.findSelectedBox(SuggestionDao.getInstance(getContext()));
        if (bounds == null || !bounds.guide) {
            if (AppSettings.isFreeGuideV4(getContext())) {
                bounds = BoundingBox.findSelectedGuideBox(SuggestionDao.getInstance(getContext()));
            }
        }
        if (bounds != null) {
            // update is true, so the map is redrawn whenever a box was found and the controller
            // exists.
            showMapData(bounds, true);
        }
    }
    
    public void showMapData(BoundingBox bounds, boolean update) {
        if (update && map != null) {
            // With update false or no controller this does nothing.
            map.showMapDef(bounds, true, true);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only request codes 304 and 645 with RESULT_OK start a route from the returned
            // intent.
            if (requestCode == 304 || requestCode == 645) {
                MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
            }
        }
    }
    
    public final void runOnUi(Runnable action) {
        // Needs an attached fragment, since getActivity() returns null otherwise.
        getActivity().runOnUiThread(action);
    }
    
    protected final boolean hasSavedPosition() {
        AppSettings2.getInstance(getContext());
        // Keys are scoped by destination name; all three of latitude, longitude and zoom must be
        // present.
        String destination = AppSettings2.getDestinationName(getContext());
        return session.contains(latitudeKey(destination)) && session.contains(longitudeKey(destination))
                && session.contains(zoomKey(destination));
    }
    
    protected final String latitudeKey(String poiType) {
        // Example: for class com.example.Foo and destination "Paris" the key is
        // latitude_com.example.Foo_Paris.
        return "latitude_" + getFragmentClass().getName() + "_" + poiType;
    }
    
    protected final String longitudeKey(String poiType) {
        return "longitude_" + getFragmentClass().getName() + "_" + poiType;
    }
    
    protected final String zoomKey(String poiType) {
        return "zoomLevel_" + getFragmentClass().getName() + "_" + poiType;
    }
    
    /**
     * Init and execute map loading task, at most once a second unless forced
     * 
     * @param force
     *            Force loading/canceling existing task before execute new one
     */
    public final void startLoadTask(BoundingBox mapData, boolean zoomToFit, boolean forceReload, Object[] params, boolean force, boolean needPOld) {
        // Runs when never run before (lastExecuteTime -1), when over 1000 ms have passed, or when
        // forced. Example: last run at 10000 ms, a call at 10600 is dropped because 600 is not
        // over 1000, while one at 11001 runs.
        if (lastExecuteTime < 1 || (System.currentTimeMillis() - lastExecuteTime) > 1000 || force) {
            lastExecuteTime = System.currentTimeMillis();
            // Only a forced run cancels the previous task; otherwise the older task keeps running
            // and its reference is overwritten.
            if (force) cancelMapTask();
            mapTask = createRedrawTask(mapData, shouldDownloadMap(), zoomToFit, forceReload, needPOld);
            // params become the arguments of the task's doInBackground.
            mapTask.execute(params);
        }
    }
    
    protected abstract MapLoadTask createRedrawTask(BoundingBox mapData, boolean fitZop, boolean forceReload, boolean forceDownload, boolean needShowProgress);
    
    public void onMapLoaded() {
        
    }
    
    /**
     * Default false; subclasses override it to change the value passed second to createRedrawTask.
     */
    protected boolean shouldDownloadMap() {
        return false;
    }
    
    @Override
    public void onStateChanged(int newState) {
    }
    
    protected abstract void setupComponents();
    
    protected abstract void initViews(View layout);
    
    protected abstract int getLayoutId();
    
    protected abstract void initLocation();
    
    public abstract void initLocationListener();
    
    /**
     * Fragment must create its own {@link MapController} in this method;
     * called from the background load task
     */
    public abstract T createMap(final View view);
    
    /**
     * Runs on the background thread before createMap; its result decides whether onResult
     * continues.
     */
    public abstract boolean prepareData();
    
    public abstract void onLocationUpdated(Location location, String locationProvider, int border, int centerDrawable, String name, boolean showButton, int minZoom, final boolean fit);
    
    public void onCursorLoaded(Cursor cursor) {
    }
    
    protected abstract void onLoadFinished();
    
    public void onDataLoaded() {
    }
    
    /**
     * Default true, which shows the default box during loadMap instead of in onResult.
     */
    protected boolean shouldShowOsmLayer() {
        return true;
    }
    
    public abstract void applyZoom(float azimuthInDegress);
    
    public void onSearchResult(final SKSearchResult result) {
    }
    
    public void onItemTap(final org.mapsforge.geo.GeoPoint geoPoint) {
    }
    
    protected abstract String getLogTag();
    
    public interface MapViewListener {
        
        public void onMapReset();
        
        public boolean onZoomChanged(int zoomLevel);
    }
    
    public void onMapStateChanged(boolean moveEnded, boolean zoomEnded, boolean pinchZoomEnded, boolean rotationEnded) {
        
    }
    
    public void onNoMapAvailable() {
        
    }
    
    public boolean shouldInterceptTouch(int pointCount) {
        return false;
    }
    
    /**
     * Base for map load tasks; redraw holds the zoomToFit flag passed to the constructor.
     */
    public abstract static class MapLoadTask<J> extends AsyncTask<Object, Void, ArrayList<J>> {
        protected BoundingBox osmMapData;
        protected boolean redraw;
        protected boolean forceReload;
        
        /**
         * volatile so a stopTask call from the UI thread is seen by the background thread.
         */
        protected volatile boolean cancelled;
        
        public MapLoadTask(BoundingBox osmMapData, boolean zoomToFit, boolean forceReload) {
            this.osmMapData = osmMapData;
            this.redraw = zoomToFit;
            this.forceReload = forceReload;
        }
        
        public final void stopTask() {
            cancelled = true;
            // cancel(true) also interrupts the background thread if it is running.
            cancel(true);
        }
        
    }
    
}
