/*
 * Hosts a map surface inside a fragment, drives its start-up, and redraws point markers whenever
 * the visible region changes. Once the surface exists, the map definition box loads in the
 * background and is installed on the map. The camera is then restored or fitted, and readiness is
 * announced to the parent fragment or activity. Region changes cancel any running load and start a
 * new redraw task. That task compares the markers already on the map with database queries and
 * returns a list: markers flagged hidden are removed and the rest are added. Selection state
 * (selectedAnnotation, selectedPoint, pendingAnnotation, overlayAnnotation) lets clearOverlays put
 * small markers back after a big marker has been shown.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.MapController;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.MapSettingsHelper;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.advice.MapJournalFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.map.maplistener.SKAnnotationListener;
import com.skobbler.ngx.map.maplistener.SKCompassListener;
import com.skobbler.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.skobbler.ngx.map.maplistener.SKMapActionListener;
import com.skobbler.ngx.map.maplistener.SKMapInternationalisationListener;
import com.skobbler.ngx.map.maplistener.SKMapRegionChangedListener;
import com.skobbler.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.skobbler.ngx.map.maplistener.SKMapTapListener;
import com.skobbler.ngx.map.maplistener.SKObjectSelectedListener;
import com.skobbler.ngx.map.maplistener.SKPanListener;
import com.skobbler.ngx.map.maplistener.SKZoomListener;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.versioning.SKMapVersioningListener;
import com.skobbler.ngx.versioning.SKVersioningManager;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMapFragment<T extends SKMapSurfaceViewIMap> extends AbstractMapFragment<T> implements SKMapsInitializationListener, SKAnnotationListener, SKCompassListener, SKCurrentPositionSelectedListener, SKMapActionListener, SKMapInternationalisationListener, SKMapRegionChangedListener, SKMapSurfaceCreatedListener, SKMapTapListener, SKObjectSelectedListener, SKPanListener, SKZoomListener, SKMapVersioningListener {

    /**
     * Balloon layout found in initViews; it starts hidden and slides down on single tap or
     * hideBalloonView.
     */
    protected View balloonView;
    public SKCalloutView calloutView;
    /**
     * Annotation currently drawn as selected; clearOverlays removes it from the map and re-adds it
     * only in MapJournalFragment.
     */
    public SKAnnotation selectedAnnotation;
    protected View containerView;
    /**
     * Route start and end POIs; during a redraw pass they are skipped by the POI queries and
     * re-added as big markers.
     */
    public Poi startMarker;
    public Poi endMarker;
    /**
     * Point shown through onLocationUpdated; the redraw task draws it as a big marker when redraw
     * is set, and clearOverlays removes it by id.
     */
    protected MapPoint selectedPoint = null;
    /**
     * Small marker saved by showSelectedPoint while the big version is on the map; clearOverlays
     * swaps it back in and resets this to null.
     */
    protected SKAnnotation pendingAnnotation = null;
    /**
     * Index-labelled annotation built in showMarker; clearOverlays swaps it in for the marker that
     * was on the map.
     */
    public SKAnnotation overlayAnnotation = null;
    public boolean autoCenter = true;
    /**
     * Set only by notifyReady; until then onLocationUpdate ignores fixes and isActive returns
     * true.
     */
    private boolean mapReady = false;


    @Override
    public T createMap(View view) {
        return createMapSurface(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context applicationContext = this.getContext();
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            // The boolean read here is discarded; applyMapPreferences reads the same argument
            // again when the surface is created.
            arguments.getBoolean("KY_IS_O_M", AppSettings2.isNightMode(applicationContext));
        } else {
            AppSettings2.isNightMode(applicationContext);
        }
    }

    @Override
    public void onSurfaceCreated(final SKMapViewHolder sKMapViewHolder) {
        this.getClass().getName();
        Placeholder p = new Placeholder();
        // The surface callback can arrive after the host activity has gone; nothing is touched
        // then.
        if (this.isActivityGone()) {
            return;
        }
        this.applyMapPreferences();
        final View rootView = this.getView();
        if (rootView == null) {
            return;
        }
        // The view with id hack_fake_bkg lies over the surface until it exists and is faded out
        // here.
        ViewUtils.fadeOutHide(rootView.findViewById(R.id.hack_fake_bkg));
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final void onResult(Object result) {
                // Runs after compute returns; the activity and map are checked again because
                // either may have gone during the load.
                BoundingBox boundingBox = (BoundingBox) result;
                if (isActivityGone()) {
                    return;
                }
                if (map == null) {
                    return;
                }
                ((SKMapSurfaceViewIMap) map).setMapDef(boundingBox);
                initLocation();
                initLocationListener();
                ((SKMapSurfaceViewIMap) map).setEnableMyLocation(true);
                // Called last, so listeners are only told the map is ready after the camera and
                // location setup are done.
                notifyReady();
            }

            @Override
            public final Object compute() throws Exception {
                return loadMapDefinition();
            }
        });
    }

    protected void applyMapPreferences() {
        Bundle args = this.getArguments();
        if (args != null) {
            // The bundle value wins; the app night-mode setting is only the default when the key
            // is absent.
            boolean darkMode = args.getBoolean("KY_IS_O_M", AppSettings2.isNightMode(this.getContext()));
            MapSettingsHelper.applyDayStyle((SKMapSurfaceViewIMap) map, darkMode);
        } else {
            // Without arguments the context comes from the map view rather than the fragment.
            MapSettingsHelper.applyDayStyle((SKMapSurfaceViewIMap) map, AppSettings2.isNightMode(((SKMapSurfaceViewIMap) map).getContext()));
        }
    }

    /**
     * Runs on the background thread started in onSurfaceCreated, since it reads the suggestion
     * database.
     */
    public BoundingBox loadMapDefinition() {
        SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());
        BoundingBox boundingBoxFromDao = BoundingBox.getDefaultBox(suggestionDao);
        return boundingBoxFromDao;
    }

    protected final void notifyReady() {
        mapReady = true;
        // A parent fragment takes priority: when it listens, the activity is not told even if it
        // also listens.
        if (getParentFragment() instanceof BaseMapFragment.MapReadyListener) {
            ((BaseMapFragment.MapReadyListener) getParentFragment()).onMapReady();
            return;
        }
        if (getActivity() instanceof BaseMapFragment.MapReadyListener) {
            ((BaseMapFragment.MapReadyListener) getActivity()).onMapReady();
        }
    }

    public final void fitBoundingBox(SKBoundingBox bounds, int paddingX, int paddingY) {
        if (map == null) return;
        ((SKMapSurfaceViewIMap) map).fitBoundingBox2(bounds, paddingX, paddingY, paddingX, paddingY);
    }

    @Override
    public void loadMapInBackground() {
    }

    @Override
    public void setupComponents() {
    }

    @Override
    public void onLibraryInitialized(boolean b) {
    }

    @Override
    public void onMapVersionSet(int i) {
    }

    @Override
    public void onNewVersionDetected(int i) {
    }

    @Override
    public void onNoNewVersionDetected() {
    }

    @Override
    public void onVersionFileDownloadTimeout() {
    }

    @Override
    public void onActionPan() {
    }

    @Override
    public void onActionZoom() {
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
        // Any redraw still running for the old region is stopped before the camera moves further.
        cancelMapTask();
    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion region) {
        if (map == null) {
            return;
        }
        if (isActivityGone()) {
            return;
        }
        final SKMapSurfaceView mapSurfaceView = ((SKMapSurfaceViewIMap) map).getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // Only the region where panning or zooming stopped is loaded; the false flags mean this is
        // not a redraw pass.
        startLoadTask(new BoundingBox(mapSurfaceView.getBoundingBoxForRegion(region)), false, false, null, false, false);
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {
        // Zooms in around the tapped point; it does nothing if the surface is not available.
        SKMapSurfaceView view = ((SKMapSurfaceViewIMap) map).getMapSurfaceView();
        if (view == null) return;
        view.zoomInAt(skScreenPoint);
    }

    @Override
    public void onSingleTap(SKScreenPoint point) {
        // Subclasses that turn balloons off keep the current selection on tap.
        if (!this.isBalloonEnabled()) return;
        if (this.calloutView != null) {
            this.calloutView.setVisibility(View.GONE);
        }
        this.hideBalloonView();
        ViewUtils.hideWithSlideDown(this.balloonView);
        // The balloon is hidden twice (once through hideBalloonView, which a subclass may
        // override, and once directly) before the selection is cleared.
        clearOverlays();
    }

    protected void hideBalloonView() {
        ViewUtils.hideWithSlideDown(this.balloonView);
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {
    }

    /**
     * Undoes every selection overlay so a new marker can be shown; showSelectedPoint and
     * showMarker call it first for that reason.
     */
    protected final void clearOverlays() {
        if (map == null) return;
        if (this.calloutView != null) {
            this.calloutView.setVisibility(View.GONE);
        }

        if (this.selectedAnnotation != null) {
            ((SKMapSurfaceViewIMap) map).removeAnnotation(this.selectedAnnotation.getUniqueID());
            if (this instanceof MapJournalFragment) {
                ((SKMapSurfaceViewIMap) map).addAnnotation(this.selectedAnnotation);
            }
            this.selectedAnnotation = null;
        }

        if (this.selectedPoint != null) {
            ((SKMapSurfaceViewIMap) map).removeAnnotation(this.selectedPoint.id);
            this.selectedPoint = null;
        }

        if (this.pendingAnnotation != null) {
            ((SKMapSurfaceViewIMap) map).removeAnnotation(this.pendingAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) map).addAnnotation(this.pendingAnnotation);
            this.pendingAnnotation = null;
        }

        if (this.overlayAnnotation != null) {
            ((SKMapSurfaceViewIMap) map).removeAnnotation(this.overlayAnnotation.getUniqueID());
            ((SKMapSurfaceViewIMap) map).addAnnotation(this.overlayAnnotation);
            this.overlayAnnotation = null;
        }

    }

    @Override
    public boolean isActive() {
        // Returns true when any of these holds: no map, no surface view, activity gone, or
        // notifyReady not yet called.
        return this.map == null || ((SKMapSurfaceViewIMap) this.map).getMapSurfaceView() == null || this.isActivityGone() || !this.mapReady;

    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
        // Touching the map changes session GPS_MODE from 2 to 801; any other value is left as is.
        if (this.session.getInt("GPS_MODE", 0) == 2) {
            this.session.setInt("GPS_MODE", 801);
        }
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
    }

    @Override
    public final void onAzimuthChanged(float v) {
    }

    @Override
    public void onRotateMap() {
    }

    @Override
    public void onCompassSelected() {
    }

    @Override
    public final int getZoomLevel() {
        // With no map the fixed level 17 is reported.
        if (this.map == null) return 17;
        return ((SKMapSurfaceViewIMap) this.map).getZoomLevel();
    }

    @Override
    public final void applyZoom(float zoomBias) {
    }

    @Override
    public void onCurrentPositionSelected() {
    }

    @Override
    public final void onCursorLoaded(final Cursor cursor) {
        this.onMapStateChanged(false, false, false, false);
    }

    @Override
    public void onObjectSelected(int i) {
    }

    @Override
    public final void onSearchResult(SKSearchResult skSearchResult) {
        if (this.map == null) return;
        ((SKMapSurfaceViewIMap) this.map).removeAnnotation(-400);
        SKCoordinate sKCoordinate = skSearchResult.getLocation();
        ((SKMapSurfaceViewIMap) this.map).addAnnotation(ViewUtils.createLocationMarker(-400, sKCoordinate.getLatitude(), sKCoordinate.getLongitude(), this.getContext()));
        ((SKMapSurfaceViewIMap) this.map).centerOn(sKCoordinate);
    }

    @Override
    public final void showMapData(final BoundingBox boundingBox, final boolean b) {
        this.fitMapDef(boundingBox);
    }

    @Override
    public void onInternationalisationCalled(int i) {
    }

    @Override
    public void onStateChanged(int state) {
        // The state value is passed on as padding in both directions; for example state 10 fits
        // the definition box with 10 padding on every side.
        super.onStateChanged(state);
        if (map == null) {
            return;
        }
        final BoundingBox mapDef = ((SKMapSurfaceViewIMap) map).getMapDef();
        if (mapDef == null) {
            return;
        }
        final SKBoundingBox boundingBox = mapDef.toSkBoundingBox();
        this.fitBoundingBox(boundingBox, state, state);
        // The whole definition box is then reloaded as a normal, non-redraw pass.
        this.startLoadTask(new BoundingBox(boundingBox), false, false, null, false, false);
    }


    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Returning null when the map library is not initialised leaves no view; onActivityCreated
        // checks the same flag and then skips map setup.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            return null;
        }
        return layoutInflater.inflate(this.getLayoutId(), viewGroup, false);
    }

    @Override
    public void initViews(final View view) {
        this.balloonView = view.findViewById(R.id.balloon_main_layout);
        if (this.balloonView != null) {
            this.balloonView.setVisibility(View.GONE);
        }
        // The click listener is only attached when balloons are enabled, even though the view is
        // hidden in both cases.
        if (this.isBalloonEnabled() && this.balloonView != null) {
            this.balloonView.setOnClickListener(new ExploreClickListener(this));
        }
    }



    @Override
    public final void onLoadFinished() {
        // Listeners are registered only once a surface has been found, because each setter is
        // called on the map.
        SKVersioningManager.getInstance().setMapUpdateListener(this);
        this.registerMapListeners();
        // The callout comes from the map so onSingleTap and clearOverlays can hide it later.
        this.calloutView = ((SKMapSurfaceViewIMap) this.map).getCalloutView();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SKMaps.getInstance().isSKMapsInitialized()) {
            this.getClass().getName();
            // If finding the surface throws, the exception is logged and map keeps its previous
            // value. onNoMapAvailable only runs when map is still null.
            if (this.prepareData()) {
                try {
                    this.map = this.createMapSurface(this.getView());
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                // Setup only goes on while the activity is still present; a map found after the
                // activity has gone is left without listeners.
                if (this.map != null && !isActivityGone()) {

                    onLoadFinished();

                    return;
                }
                if (this.map == null && !isActivityGone()) {
                    onNoMapAvailable();
                }
            }
        }
    }

    /**
     * Routes every map callback this class implements to this fragment; the surface-created
     * listener in turn starts onSurfaceCreated.
     */
    private void registerMapListeners() {
        ((SKMapSurfaceViewIMap) this.map).setMapSurfaceCreatedListener(this);
        ((SKMapSurfaceViewIMap) this.map).setMapAnnotationListener(this);
        ((SKMapSurfaceViewIMap) this.map).setMapTapListener(this);
        ((SKMapSurfaceViewIMap) this.map).setCompassListener(this);
        ((SKMapSurfaceViewIMap) this.map).setPanListener(this);
        ((SKMapSurfaceViewIMap) this.map).setZoomListener(this);
        ((SKMapSurfaceViewIMap) this.map).setMapRegionChangedListener(this);
        ((SKMapSurfaceViewIMap) this.map).setCurrentPositionSelectedListener(this);
        ((SKMapSurfaceViewIMap) this.map).setObjectSelectedListener(this);
        ((SKMapSurfaceViewIMap) this.map).setInternationalisationListener(this);

    }

    public T createMapSurface(final View view) {
        // The cast is unchecked; a view under R.id.glSurface of another type fails only where it
        // is used as T.
        return (T) view.findViewById(R.id.glSurface);
    }

    @Override
    public void initLocation() {
        this.getClass().getName();
        try {
            if (isActivityGone() || this.map == null) return;
            BoundingBox boundingBox = ((SKMapSurfaceViewIMap) this.map).getMapDef();
            if (boundingBox == null) return;
            // Restore the last saved camera position when it lies inside the map definition
            if (hasSavedPosition()) {
                AppSettings2.getInstance(this.getContext());
                final String destinationName = AppSettings2.getDestinationName(this.getContext());
                // -500 and -1 are the defaults when nothing is saved; -500 fails the coordinate
                // check, so the fallback fit is used.
                float lat = this.session.getFloat(latitudeKey(destinationName), -500);
                float lon = this.session.getFloat(longitudeKey(destinationName), -500);
                // The stored zoom is narrowed to a byte before moveToLocation.
                byte zoom = (byte) this.session.getInt(this.zoomKey(destinationName), -1);
                // A saved spot outside the current definition box is ignored, so switching
                // destination never reopens the old area; for example a saved latitude of 60 with
                // a box from 40 to 50 falls back to the fit below.
                if (CoordinateValidator.isValidCoordinate(lat, lon) && boundingBox.contains(lat, lon)) {
                    ((SKMapSurfaceViewIMap) this.map).moveToLocation(org.mapsforge.geo.GeoPoint.createLocation(lat, lon), zoom);
                    return;
                }
            }
            if (isActivityGone()) return;
            // The fallback fits the whole definition box with 4 padding on every side.
            this.fitBoundingBox(boundingBox.toSkBoundingBox(), 4, 4);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    @Override
    public final void onLocationUpdate(int i, int i1, Location location) {
        // Location fixes arriving before notifyReady are dropped, so the superclass never handles
        // a position before the map definition is set.
        if(!mapReady){
            return;
        }
        super.onLocationUpdate(i, i1, location);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views and annotations are released so the destroyed fragment no longer holds map
        // objects.
        this.calloutView = null;
        this.balloonView = null;
        this.containerView = null;
        this.pendingAnnotation = null;
        this.overlayAnnotation = null;
        this.selectedAnnotation = null;
        this.startMarker = null;
        this.endMarker = null;
        this.selectedPoint = null;
    }

    @Override
    public void onLocationUpdated(final Location loc, final String pType, final int width, final int height, final String phone, final boolean centerOnPoint, final int poiId, final boolean hidden) {
        if (this.map == null) {
            return;
        }
        // Hidden updates only move the camera; no selection marker is drawn.
        if (!hidden) {
            final MapPoint mapPoint = new MapPoint();
            mapPoint.id = poiId;
            mapPoint.setFromLocation(loc);
            mapPoint.height = height;
            mapPoint.phone = phone;
            mapPoint.width = width;
            this.showSelectedPoint(mapPoint);
        }
        SKMapSurfaceViewIMap surfaceView = (SKMapSurfaceViewIMap) this.map;
        if (centerOnPoint) {
            // Centring keeps the current zoom level.
            surfaceView.moveToLocation(loc, surfaceView.getZoomLevel());
        }
    }


    protected final void fitMapDef(final BoundingBox boundingBox) {
        if (this.map == null || boundingBox == null) {
            return;
        }
        this.fitBoundingBox(boundingBox.toSkBoundingBox(), 4, 4);
    }

    protected final void showSelectedPoint(MapPoint point) {
        if (this.map == null || point == null) return;
        // Clearing first puts any earlier selection back to its small marker before the new one
        // replaces it.
        this.clearOverlays();
        ((SKMapSurfaceViewIMap) this.map).removeAnnotation(point.id);
        // The small marker is only stored here; it goes on the map when clearOverlays runs,
        // replacing the big one added below.
        this.pendingAnnotation = ViewUtils.createViewMarker(point.id, point.getLatitude(), point.getLongitude(), false, ((SKMapSurfaceViewIMap) this.map).getMarkerView(point.width, point.height, point.phone), null);
        ((SKMapSurfaceViewIMap) this.map).addAnnotation(ViewUtils.createViewMarker(point.id, point.getLatitude(), point.getLongitude(), false, ((SKMapSurfaceViewIMap) this.map).getBigMarkerView(point.width, point.height, point.phone, null), null));
    }

    public final void zoomToBoxWithPadding(final SKBoundingBox sKBoundingBox, final int n, final int n2, final int n3, final int n4) {
        if (this.map == null) return;
        ((SKMapSurfaceViewIMap) this.map).fitBoundingBox2(sKBoundingBox, n, n2, n3, n4);
    }

    protected View createBalloonView() {
        final View inflate = ((LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_balloon_overlay_osm, null);
        // The balloon is inflated without a parent and its arrow is hidden; taps on the bubble go
        // to RoutingClickListener.
        inflate.findViewById(R.id.arrowBallon1).setVisibility(View.GONE);
        inflate.findViewById(R.id.mainViewBubble).setOnClickListener(new RoutingClickListener(this));
        return inflate;
    }

    protected boolean isBalloonEnabled() {
        return true;
    }

    protected void showMarker(MapPoint point, int index) {

        if (this.map == null || point == null) {
            return;
        }
        this.clearOverlays();
        ((SKMapSurfaceViewIMap) this.map).removeAnnotation(point.id);
        // The saved overlay is labelled with the index (for example index 3 gives the text "3")
        // and is what clearOverlays later adds back.
        MapAnnotation annotation = ViewUtils.createBigMarker(point.id, point.getLatitude(), point.getLongitude(), point.height, String.valueOf(index), this.getContext(), Typefaces.defaultFont());
        annotation.current = true;
        annotation.zOrder = index;
        this.overlayAnnotation = annotation;
        // The marker put on the map now shows the point's phone text with the subject font; both
        // markers use index as zOrder.
        MapAnnotation marker = ViewUtils.createBigMarker(point.id, point.getLatitude(), point.getLongitude(), point.height, point.phone, this.getContext(), Typefaces.getMtripSubjectsFont(this.getContext()));
        marker.current = true;
        marker.zOrder = index;
        ((SKMapSurfaceViewIMap) this.map).addAnnotation(marker);
    }

    /**
     * Abstract hook each subclass must supply.
     */
    protected abstract void onMapSetup();


    /**
     * Implemented by a parent fragment or activity that wants to know when notifyReady has run.
     */
    public interface MapReadyListener {
        void onMapReady();
    }

    @Override
    public AbstractMapFragment.MapLoadTask createRedrawTask(final BoundingBox boundingBox, final boolean b, final boolean b2, final boolean b3, final boolean redrawFavorites) {
        return new AbstractMapFragment.MapLoadTask(boundingBox, b, b2) {
            @Override
            protected final void onPostExecute(final Object result) {
                ArrayList<MapAnnotation> list = (ArrayList<MapAnnotation>) result;
                // The superclass runs first; a null result from a cancelled pass then adds or
                // removes nothing.
                super.onPostExecute(list);
                if (list != null) {
                    int index = 0;
                    for (final MapAnnotation marker : list) {

                        new StringBuilder("onPostExecute.not.null:").append(index).append(" shouldCancel: ").append(this.cancelled);
                        index++;

                        // Once cancelled, the remaining markers are left untouched and the map may
                        // stay partly updated.
                        if (this.cancelled) {
                            break;
                        }
                        // Markers flagged hidden are removed by id; the rest are added with no
                        // animation.
                        if (marker.hidden) {
                            ((SKMapSurfaceViewIMap) map).removeAnnotation(marker.getUniqueID());
                        } else {
                            ((SKMapSurfaceViewIMap) map).addAnnotationWithSettings(marker, SKAnimationSettings.ANIMATION_NONE);
                        }
                    }
                }
            }

            @Override
            protected final Object doInBackground(final Object[] array) {
                return this.collectMarkers();
            }

            // Builds the marker list for one pass: existing markers to hide, traffic or favourite
            // or subject POI markers, redraw-only selections, then the featured POI. It returns
            // null when cancelled between steps, and the part-built list when an exception
            // escapes.
            private ArrayList<MapAnnotation> collectMarkers() {
                this.getClass().getName();
                final ArrayList<MapAnnotation> list = new ArrayList<MapAnnotation>(200);
                try {
                    session.reload();
                    new StringBuilder("SKBoundingBox 1 ").append(osmMapData != null ? osmMapData.toString() : "empty");
                    SuggestionDao dao = SuggestionDao.getInstance(getContext());
                    Poi featured = Poi.loadFeatured(dao);
                    final List<SKAnnotation> annotations = ((SKMapSurfaceViewIMap) map).getAllAnnotations();
                    String hiddenIdsList = "";
                    // Both flags depend on zoom: traffic is used only below level 9, and a redraw
                    // below level 16 hides all existing markers.
                    byte zoomLevel = ((SKMapSurfaceViewIMap) map).getZoomLevel();
                    boolean trafficInfoEnabled = MapManager.obtain(getContext()).showTraffic;
                    boolean trafficEnabled = trafficInfoEnabled && zoomLevel < 9;
                    // For example a redraw at zoom 14 sets this, so every existing MapAnnotation
                    // is flagged hidden and the subject POI query is skipped.
                    boolean markersFullyLoaded = ((redraw && zoomLevel < 16) || trafficEnabled);

                    for (SKAnnotation marker : annotations) {
                        if (cancelled) {
                            return null;
                        }
                        // The featured POI is excluded from the hiding pass because it is added
                        // again at the end of this method.
                        if (featured == null || featured.id != marker.getUniqueID()) {
                            SKCoordinate coord = marker.getLocation();
                            // The box edges are treated differently: latitude equal to the maximum
                            // counts as outside, longitude equal to the maximum counts as inside.
                            boolean markerHidden = (coord.getLatitude() >= osmMapData.maxLatitude || coord.getLatitude() < osmMapData.minLatitude || coord.getLongitude() <= osmMapData.minLongitude || coord.getLongitude() > osmMapData.maxLongitude);
                            // User-placed markers (city areas built below) are always removed when
                            // traffic is off.
                            if (!trafficEnabled && marker instanceof MapAnnotation && ((MapAnnotation) marker).userPlaced) {
                                ((MapAnnotation) marker).hidden = true;
                                list.add((MapAnnotation) marker);
                                continue;
                            }
                            // During a redraw the start and end markers are neither hidden nor
                            // listed, so they stay on the map.
                            if (!(redraw && ((startMarker != null && startMarker.id == marker.getUniqueID()) || (endMarker != null && endMarker.id == marker.getUniqueID())))) {
                                if ((markerHidden || markersFullyLoaded) && marker instanceof MapAnnotation) {
                                    ((MapAnnotation) marker).hidden = true;
                                    list.add((MapAnnotation) marker);
                                }
                                // Every marker not kept as start or end adds its id, for example
                                // "5,9,", to the list handed to the favourites query.
                                hiddenIdsList += marker.getUniqueID() + ",";
                            }
                        } else if (marker instanceof MapAnnotation && ((MapAnnotation) marker).flagged) {
                            ((MapAnnotation) marker).hidden = true;
                        }
                    }
                    if (featured != null) {
                        hiddenIdsList += featured.id + ",";
                    }
                    if (cancelled) {
                        return null;
                    }
                    if (trafficEnabled) {
                        Cursor trafficCursor = null;
                        try {
                            if (isActivityGone()) {
                                return null;
                            }
                            // Traffic mode replaces all POI markers with one marker per
                            // bounding-box row.
                            trafficCursor = MapDao.queryBoundingBoxesSafe(dao);
                            while (trafficCursor != null && trafficCursor.moveToNext()) {
                                if (cancelled) {
                                    break;
                                }
                                int modelId = trafficCursor.getInt(trafficCursor.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
                                // The model id is negated, so model 12 becomes annotation id -12.
                                int trafficId = -modelId;
                                double trafficLat = trafficCursor.getDouble(trafficCursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
                                double trafficLon = trafficCursor.getDouble(trafficCursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
                                SKMapSurfaceViewIMap surfaceView = (SKMapSurfaceViewIMap) map;
                                String amount = trafficCursor.getString(trafficCursor.getColumnIndex("ZBOUNDINGBOX_TILE"));
                                // City area views are cached per model id on the map surface
                                View v;
                                // Without a view cache the marker is created with a null view.
                                if (surfaceView.annotationViews == null) {
                                    v = null;
                                } else {
                                    v = surfaceView.annotationViews.get(modelId);
                                    if (v == null) {
                                        v = MarkerBalloonFactory.createCityAreaView(amount, surfaceView.getContext());
                                        // -1 means not yet measured; only the first city-area view
                                        // created is measured.
                                        if (surfaceView.cityAreaMarkerSize == -1) {
                                            surfaceView.cityAreaMarkerSize = ViewUtils.measureView(v);
                                        }
                                        // Views are cached by model id, so later passes reuse them
                                        // instead of inflating again.
                                        surfaceView.annotationViews.append(modelId, v);
                                    }
                                }
                                MapAnnotation trafficMarker = ViewUtils.createViewMarker(trafficId, trafficLat, trafficLon, false, v, null);
                                // Rows of type city_area, matched ignoring case, are flagged
                                // userPlaced so a later non-traffic pass hides them.
                                trafficMarker.userPlaced = "city_area".equalsIgnoreCase(trafficCursor.getString(trafficCursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
                                list.add(trafficMarker);
                            }
                        } catch (Exception ex2) {
                            ExceptionReporter.logException(ex2, false);

                        } finally {
                            // The cursor is closed even when a row fails or the loop is cancelled.
                            CommonUtils.closeCursor(trafficCursor);
                        }
                    }
                    // Favourite POIs replace the subject POIs for this pass
                    if ((session.getBoolean("SHOW_FAVORITE", false) || redrawFavorites) && !trafficEnabled) {
                        Cursor favoritesCursor = null;
                        try {
                            if (isActivityGone()) {
                                return null;
                            }
                            // The id list goes through substringBeforeLast with a comma before
                            // being used by the query.
                            favoritesCursor = MapDao.queryFavoritePois(TextUtils2.substringBeforeLast(",", hiddenIdsList), osmMapData, dao);
                            while (favoritesCursor != null && favoritesCursor.moveToNext()) {
                                if (cancelled) {
                                    break;
                                }
                                // Columns 0 to 2 are id, latitude and longitude; column 6 is a
                                // colour parsed with 0 as the fallback.
                                int poiId = favoritesCursor.getInt(0);
                                list.add(ViewUtils.createViewMarker(poiId, favoritesCursor.getDouble(1), favoritesCursor.getDouble(2), false, ((SKMapSurfaceViewIMap) map).getMarkerView(favoritesCursor.getInt(3), CommonUtils.parseColorOr(favoritesCursor.getString(6), 0), favoritesCursor.getString(7)), null));

                            }
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        } finally {
                            CommonUtils.closeCursor(favoritesCursor);
                        }
                    } else {
                        // Subject POIs are loaded only when no earlier step has already hidden
                        // everything.
                        if (!trafficEnabled && !isActivityGone() && !cancelled && !markersFullyLoaded) {
                            Cursor auxCursor = null;
                            try {
                                // The first cursor only collects subject ids; it is closed before
                                // the same variable holds the POI cursor.
                                auxCursor = Subject.querySubjectTranslations(dao);
                                ArrayList<Integer> list2 = new ArrayList<Integer>();
                                if (auxCursor != null) {
                                    while (auxCursor.moveToNext()) {
                                        int columnIndex = auxCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
                                        list2.add(auxCursor.getInt(columnIndex));
                                    }
                                }
                                CommonUtils.closeCursor(auxCursor);
                                auxCursor = MapDao.queryPoisForSubjects(osmMapData, list2, dao);
                                while (auxCursor != null && auxCursor.moveToNext()) {
                                    int poiId = auxCursor.getInt(0);
                                    // Start and end markers are skipped here and re-added as big
                                    // markers in the redraw step below.
                                    if ((this.redraw && startMarker != null && startMarker.id == poiId) || (this.redraw && endMarker != null && endMarker.id == poiId)) {
                                        continue;
                                    }
                                    // The selected POI keeps its big marker view so a redraw does
                                    // not shrink it.
                                    if (selectedAnnotation != null && poiId == selectedAnnotation.getUniqueID()) {
                                        MapAnnotation selectedMarker = ViewUtils.createViewMarker(poiId, auxCursor.getDouble(1), auxCursor.getDouble(2), this.redraw, ((SKMapSurfaceViewIMap) map).getBigMarkerView(auxCursor.getInt(3), CommonUtils.parseColorOr(auxCursor.getString(5), 0), auxCursor.getString(6), null), null);
                                        list.add(selectedMarker);
                                    } else {
                                        MapAnnotation poiMarker = ViewUtils.createViewMarker(poiId, auxCursor.getDouble(1), auxCursor.getDouble(2), this.redraw, ((SKMapSurfaceViewIMap) map).getMarkerView(auxCursor.getInt(3), CommonUtils.parseColorOr(auxCursor.getString(5), 0), auxCursor.getString(6)), null);
                                        list.add(poiMarker);
                                    }
                                }
                                new StringBuilder("redrawPois 5 ").append(this.cancelled);
                            } catch (Exception ex5) {
                                ExceptionReporter.logException(ex5, false);
                            } finally {
                                CommonUtils.closeCursor(auxCursor);
                            }
                        }
                        if (cancelled) {
                            return null;
                        }
                    }
                    // Redraw passes add big markers for start, end and the selected point unless
                    // the list already holds an equal marker.
                    if (!trafficEnabled && !isActivityGone()
                            && !cancelled
                            && redraw) {
                        if (startMarker != null) {
                            MapAnnotation marker = ViewUtils.createViewMarker(startMarker.id, startMarker.getLatitude(), startMarker.getLongitude(), false, ((SKMapSurfaceViewIMap) map).getBigMarkerView(startMarker.subjectId, startMarker.mainColor, startMarker.symbol, null), null);
                            if (!list.contains(marker)) {
                                list.add(marker);
                            }
                        }
                        if (endMarker != null) {
                            MapAnnotation marker = ViewUtils.createViewMarker(endMarker.id, endMarker.getLatitude(), endMarker.getLongitude(), false, ((SKMapSurfaceViewIMap) map).getBigMarkerView(endMarker.subjectId, endMarker.mainColor, endMarker.symbol, null), null);
                            if (!list.contains(marker)) {
                                list.add(marker);
                            }
                        }
                        if (selectedPoint != null) {
                            MapAnnotation marker = ViewUtils.createViewMarker(selectedPoint.id, selectedPoint.getLatitude(), selectedPoint.getLongitude(), false, ((SKMapSurfaceViewIMap) map).getBigMarkerView(selectedPoint.width, selectedPoint.height, selectedPoint.phone, null), null);
                            if (!list.contains(marker)) {
                                list.add(marker);
                            }
                        }
                    }
                    if (cancelled) {
                        return null;
                    }
                    // The featured POI is drawn last with the plain marker layout in its subject
                    // colour and symbol; if its subject cannot be loaded, it is not added at all.
                    if (featured != null) {
                        Subject featuredSubject = Subject.loadSubject(featured.subjectId, dao);
                        if (featuredSubject != null) {
                            View view = MarkerBalloonFactory.inflateMarkerView(featuredSubject.color, featuredSubject.symbol, getContext(), null, R.layout.marker_layout);
                            MapAnnotation featuredMarker = ViewUtils.createViewMarker(featured.id, featured.getLatitude(), featured.getLongitude(), false, view, null);
                            list.add(featuredMarker);
                        }
                    }

                    return list;
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                // Reached only after an exception is logged; whatever was collected before the
                // failure is still drawn.
                return list;
            }
        };
    }
}
