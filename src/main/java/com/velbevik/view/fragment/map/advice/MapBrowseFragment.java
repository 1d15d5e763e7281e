/*
 * Shows POIs from the database for the visible map region, together with a numbered route built
 * from trip visits. initLocationListener installs the callout content and triggers
 * onMapStateChanged, which turns the visible region into bounds and starts a load task from
 * createRedrawTask. On a background thread, the task's collectMarkers marks existing annotations
 * to hide, queries POIs not yet on the map, and builds one route marker per valid visit.
 * onPostExecute then draws the route polyline and adds or removes annotations. The zoomLevelMode
 * read in prepareData filters the POI query, and selecting an annotation shows a balloon unless
 * the host listener claims it.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapSettingsHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolyline;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.List;

public class MapBrowseFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

    /**
     * Read from the session in prepareData, defaulting to 0, and passed as the first argument of
     * MapDao.queryPoisExcluding on every load.
     */
    private int zoomLevelMode;

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_new;
    }

    @Override
    public final String getLogTag() {
        return "Map-Browse";
    }

    @Override
    public void onAnnotationSelected(final SKAnnotation annotation) {
        // The annotation's unique id is used as the POI id, and every branch below needs the
        // loaded point.
        final MapPoint mapPoint = MapDao.loadPoi(annotation.getUniqueID(), false, SuggestionDao.getInstance(getContext()));
        if (annotation instanceof MapAnnotation) {
            final MapAnnotation mapMarker = (MapAnnotation) annotation;
            // Route markers built in collectMarkers have current set and hold their visit number
            // in zOrder, so they go through showMarker with that number. Any other annotation is
            // shown as a plain selected point.
            if (mapMarker.current) {
                showMarker(mapPoint, mapMarker.zOrder);
            } else {
                showSelectedPoint(mapPoint);
            }
        } else {
            showSelectedPoint(mapPoint);
        }
        final Context appContext = getContext();
        // The listener is looked up on the activity first and then on the parent fragment; if
        // neither implements it, no balloon appears. A true return from onZoomChanged means the
        // host took the selection, and the callout is not shown. The balloon is raised by a
        // quarter of the marker's pixel size divided by screen density: for example, 120 px at
        // density 2.0 gives 120 / 4 = 30, then 15.
        if (getActivity() instanceof AbstractMapFragment.MapViewListener) {
            if (!((AbstractMapFragment.MapViewListener) getActivity()).onZoomChanged(annotation.getUniqueID())) {


                // Display the balloon view
                calloutView.setVerticalOffset((MarkerBalloonFactory.getMarkerSizePx(appContext) / 4) / getResources().getDisplayMetrics().density);
                calloutView.showAtLocation(annotation.getLocation(), true);
                // The balloon is bound after showAtLocation, filling the callout's root view from
                // the POI with the subjects font.
                MarkerBalloonFactory.bindPoiBalloon(mapPoint, Typefaces.getMtripSubjectsFont(appContext), calloutView.getRootView());
            }
        } else if (getParentFragment() instanceof AbstractMapFragment.MapViewListener) {
            if (!((AbstractMapFragment.MapViewListener) getParentFragment()).onZoomChanged(annotation.getUniqueID())) {


                // Display the balloon view
                calloutView.setVerticalOffset((MarkerBalloonFactory.getMarkerSizePx(appContext) / 4) / getResources().getDisplayMetrics().density);
                calloutView.showAtLocation(annotation.getLocation(), true);
                MarkerBalloonFactory.bindPoiBalloon(mapPoint, Typefaces.getMtripSubjectsFont(appContext), calloutView.getRootView());
            }
        }
    }

    @Override
    public final boolean prepareData() {
        // The session key is the host's subject key; the stored subject id filters the POIs.
        zoomLevelMode = session.getInt(findHost().getCurrentSubjectKey(), 0);
        return true;
    }

    @Override
    public final void initLocationListener() {
        // containerView is built in initViews, so initViews must have run before this call.
        calloutView.setCustomView(containerView);
        // With refresh and zoomChanged both true, any running load is cancelled and all
        // annotations are cleared before the first load starts.
        onMapStateChanged(true, true, false, false);

        // The host is told the map was reset, the activity taking priority over the parent
        // fragment.
        if (getActivity() instanceof AbstractMapFragment.MapViewListener) {
            ((AbstractMapFragment.MapViewListener) getActivity()).onMapReset();
        } else if (getParentFragment() instanceof AbstractMapFragment.MapViewListener) {
            ((AbstractMapFragment.MapViewListener) getParentFragment()).onMapReset();
        }
    }

    @Override
    public final void onMapStateChanged(boolean refresh, boolean zoomChanged, boolean selectId, boolean showAll) {
        // Without a map surface there are no region or annotations to work with, so nothing is
        // loaded.
        if (map == null) {
            return;
        }

        final SKMapSurfaceView mapView = map.getMapSurfaceView();
        // The running task is cancelled before annotations are cleared; its onPostExecute checks
        // the cancelled flag, so it cannot re-add stale markers after the clear.
        if (zoomChanged) {
            cancelMapTask();
            mapView.deleteAllAnnotationsAndCustomPOIs();
        }

        // The current visible region, wrapped in the app's BoundingBox, is both the on-screen test
        // area and the POI query area for the task.
        final SKBoundingBox bBox = mapView.getBoundingBoxForRegion(mapView.getCurrentMapRegion());
        startLoadTask(new BoundingBox(bBox), refresh, selectId, null, false, showAll);
    }

    @Override
    public final void onMapSetup() {
        // With no selection the callout is hidden. Otherwise the POI pager opens for the selected
        // annotation's id and the subject found for it.
        if (selectedAnnotation == null) {
            calloutView.setVisibility(View.GONE);
        } else {
            CameraFragment.showPoiPager(11000, selectedAnnotation.getUniqueID(), Poi.findSubjectId(selectedAnnotation.getUniqueID(), SuggestionDao.getInstance(getContext())), false, 0, getChildFragmentManager());
        }
    }

    @Override
    public final void initViews(View fragmentView) {
        super.initViews(fragmentView);

        // This view becomes the callout content in initLocationListener.
        containerView = createBalloonView();
        fragmentView.setOnClickListener(BrowseClickListener.INSTANCE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the base teardown; onMapSetup reads this field to decide whether to open
        // the POI pager.
        selectedAnnotation = null;
    }

    /**
     * Creates the asynchronous task for redrawing map
     *
     * @return the task
     */

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(final BoundingBox osmMapData, final boolean refresh, final boolean keepSelected, final boolean selectId, final boolean showAll) {
        // doInBackground only calls collectMarkers. onPostExecute applies the returned list on the
        // map and draws the route gathered into routePoints.
        return new AbstractMapFragment.MapLoadTask(osmMapData, refresh, keepSelected) {
            // Written by collectMarkers on the background thread and read in onPostExecute. It is
            // cleared at the start of each route query, so every run draws only its own route.
            final List routePoints = new ArrayList();

            @Override
            protected final Object doInBackground(Object[] ignore) {
                return collectMarkers();
            }

            @Override
            protected final void onPostExecute(Object result) {
                final ArrayList<MapAnnotation> markers = (ArrayList<MapAnnotation>) result;
                // The base handling runs before the early returns below, so it happens even when
                // the activity or map is gone.
                super.onPostExecute(markers);
                if (isActivityGone()) {
                    return;
                }
                if (map == null) {
                    return;
                }
                if (markers != null) {

                    // The polyline is added only if the task was not cancelled and at least one
                    // valid visit coordinate was found. With showAll, the camera is then fitted to
                    // the box around the route points.
                    if (!cancelled && routePoints.size() > 0) {
                        final SKPolyline routeLine = MapSettingsHelper.createRoutePolyline(routePoints);
                        final SKMapSurfaceView mapView = map.getMapSurfaceView();
                        mapView.addPolyline(routeLine);
                        if (showAll) {
                            fitBoundingBox(BoundingBox.boundingBoxOfCoordinates(routePoints), 50, 50);
                        }
                    }

                    int i = 0;
                    for (MapAnnotation marker : markers) {
                        new StringBuilder("onPostExecute.not.null:").append(i++).append(" shouldCancel: ").append(cancelled);
                        // Cancellation is rechecked for each marker, so a cancelled task stops
                        // part way through. Markers flagged hidden are removed by id, and the rest
                        // are added without animation.
                        if (!cancelled) {
                            if (marker.hidden) {
                                map.removeAnnotation(marker.getUniqueID());
                            } else {
                                map.addAnnotationWithSettings(marker, SKAnimationSettings.ANIMATION_NONE);
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

            /**
             * Method that collects map objects relevant to the displayed region and marks the ones that are
             * no longer in the region and that should be hidden from the map (unless they were selected)
             * @return the list of markers that need to be visually updated (hidden/removed or shown)
             */
            private ArrayList<MapAnnotation> collectMarkers() {
                ArrayList<MapAnnotation> updatedMarkers = new ArrayList<MapAnnotation>(200);
                try {
                    // Each annotation on the map is sorted into one of three outcomes: hidden and
                    // listed for removal, kept as is, or left alone. The ids of kept and
                    // left-alone annotations go into dbPoiIds so the database query does not
                    // return them again.
                    final List<SKAnnotation> mapAnnotations = map.getAllAnnotations();

                    // A refresh below zoom 16 hides every MapAnnotation that reaches the last branch,
                    // on screen or not.
                    final boolean limitAllPictures = refresh && map.getZoomLevel() < 16;
                    // Built as a comma-separated list, for example 12,40, with the trailing comma
                    // cut by substringBeforeLast before the query.
                    String dbPoiIds = "";
                    for (SKAnnotation annotation : mapAnnotations) {
                        if (cancelled) {
                            return null;
                        }

                        final SKCoordinate coordinate = annotation.getLocation();
                        final double latitude = coordinate.getLatitude();
                        final double longitude = coordinate.getLongitude();
                        boolean markerOnScreen = false;
                        // Latitude counts as on screen from the minimum inclusive to the maximum
                        // exclusive, and longitude from the minimum exclusive to the maximum
                        // inclusive. So a marker lying exactly on minLongitude counts as off
                        // screen.
                        if (latitude < osmMapData.maxLatitude && latitude >= osmMapData.minLatitude
                                && longitude > osmMapData.minLongitude && longitude <= osmMapData.maxLongitude) {
                            markerOnScreen = true;
                        }

                        // When selectId is set, highlighted or current markers are hidden and
                        // their ids are not excluded, so the query below may return them again.
                        if (selectId && annotation instanceof MapAnnotation
                                && (((MapAnnotation) annotation).highlighted || ((MapAnnotation) annotation).current)) {
                            MapAnnotation mapMarker = (MapAnnotation) annotation;
                            mapMarker.hidden = true;
                            updatedMarkers.add(mapMarker);
                            continue;
                        } else if (annotation instanceof MapAnnotation && (((MapAnnotation) annotation).highlighted || ((MapAnnotation) annotation).current)) {
                            dbPoiIds += annotation.getUniqueID() + ",";
                            continue;
                        } else if (annotation instanceof MapAnnotation
                                && ((!markerOnScreen && !((MapAnnotation) annotation).highlighted) || limitAllPictures)) {
                            // remove stuff that is no longer in view and is not highlighted
                            MapAnnotation mapMarker = (MapAnnotation) annotation;
                            mapMarker.hidden = true;
                            updatedMarkers.add(mapMarker);
                        }
                        // Markers hidden by the previous branch also reach this line, so their ids
                        // are excluded from the query as well.
                        dbPoiIds += annotation.getUniqueID() + ",";
                    }
                    // A cancelled run returns null, and onPostExecute then applies nothing.
                    if (cancelled) {
                        return null;
                    }
                    final SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());
                    Cursor cursor = null;
                    try {
                        // In each row, column 0 is the marker id, columns 1 and 2 are the
                        // coordinates, and columns 3 and 7 shape the marker view drawn with the
                        // unselected subject colour.
                        cursor = MapDao.queryPoisExcluding(zoomLevelMode, TextUtils2.substringBeforeLast(",", dbPoiIds), osmMapData, suggestionDao);
                        while (cursor != null && cursor.moveToNext() && !cancelled) {
                            updatedMarkers.add(ViewUtils.createViewMarker(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2), false,
                                    map.getMarkerView(cursor.getInt(3), ContextCompat.getColor(getContext(), R.color.gh_subject_un_selected_center), cursor.getString(7)), null));
                        }

                    } catch (Exception e) {
                        // A failing POI query is only logged; the route query below still runs
                        // with the markers gathered so far.
                        ExceptionReporter.logException(e, false);
                    } finally {
                        CommonUtils.closeCursor(cursor);
                    }
                    try {

// Route
                        routePoints.clear();
                        // Trip visits are queried with no excluded ids. This inner try has no
                        // catch, so a failure here reaches the outer catch, and the markers
                        // gathered so far are still returned.
                        cursor = TripVisitDao.queryPoisExcluding((String) null, (DatabaseAccess) suggestionDao);
                        if (cursor != null) {
                            // Rewinds to before the first row, so the first moveToNext lands on
                            // row 0.
                            cursor.moveToPosition(-1);
                        }
                        while (cursor != null && cursor.moveToNext() && !cancelled) {
                            double latitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                            double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
                            // Rows with invalid coordinates add neither a route point nor a
                            // marker.
                            if (CoordinateValidator.isValidCoordinate(latitude, longitude)) {
                                routePoints.add(org.mapsforge.geo.GeoPoint.create(latitude, longitude));

                                // The label is the one-based row position, so a skipped invalid
                                // row leaves a gap: if row 2 is invalid, the markers read 1 and 3.
                                final int position = cursor.getPosition() + 1;
                                final int varId = cursor.getInt(cursor.getColumnIndex("_id"));

                                // A colour string that cannot be parsed falls back to 0.
                                int color = CommonUtils.parseColorOr(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")), 0);


                                MapAnnotation marker = ViewUtils.createBigMarker(varId, latitude, longitude, color, String.valueOf(position), getContext(), Typefaces.defaultFont());
                                // Setting current lets later loads keep this marker, and it sends
                                // a selection of it through showMarker with zOrder as its number.
                                marker.current = true;
                                marker.zOrder = position;
                                // replace an equal marker already in the list
                                updatedMarkers.remove(marker);
                                // ArrayList.remove drops only the first equal entry. The route
                                // marker is then appended at the end, so onPostExecute applies it
                                // after the POI markers.
                                updatedMarkers.add(marker);
                            }
                        }

                    } finally {
                        CommonUtils.closeCursor(cursor);
                    }
                } catch (Exception e) {
                    // Any failure outside the inner catch is logged, and whatever was collected
                    // before it is still returned.
                    ExceptionReporter.logException(e, false);
                }
                return updatedMarkers;
            }
        };
    }
}
