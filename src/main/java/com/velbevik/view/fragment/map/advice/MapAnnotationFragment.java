/*
 * Map fragment that draws the current trip day's points as numbered markers and adds route lines:
 * either one polyline through the points or, when a KML file exists for that day, one polyline per
 * KML placemark. onMapStateChanged turns the visible region into a BoundingBox and hands it to
 * startLoadTask. The MapLoadTask built by createRedrawTask clears the map, adds markers and lines,
 * and fits the camera in its background step, then requests a render. Location updates and
 * annotation taps go through showMarker, which replaces one point's marker with a recolored copy.
 * selectedItem is shared state: the load sets it, marker label and font choices read it, and
 * onDestroy clears it.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.kml.core.parser.KmlParser;
import com.kml.core.parser.Placemark;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.cursor.ItemCursor;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapSettingsHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapViewListener;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKPolyline;
import com.tahiti.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MapAnnotationFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

    /**
     * Featured POI, reloaded on each marker load; the row or point whose id matches it shows a
     * symbol label in the subjects font instead of its sequence number.
     */
    private Poi selectedItem;

    /**
     * Resolved from a color resource in setupComponents, so that must run before markers are
     * loaded or showMarker builds its overlay copy.
     */
    private int unselectedColor;

    @Override
    public final void setupComponents() {
        unselectedColor = ContextCompat.getColor(getContext(), R.color.gh_subject_un_selected_center);
    }


    @Override
    public final void initViews(View contentView) {
        super.initViews(contentView);
        // Setting a listener makes the content view clickable, so taps on it are consumed here and
        // cause nothing.
        contentView.setOnClickListener(EmptyClickListener.instance);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With these cleared, onMapSetup hides the callout instead of reopening the POI pager for
        // a stale selection.
        selectedAnnotation = null;
        selectedItem = null;
    }

    @Override
    public final void onLocationUpdated(Location location, String indexStr, int textColor, int markerColor, String label, boolean userPlaced, int id, boolean animate) {
        if (location == null) return;
        // MapPoint fields are reused as carriers: height holds the marker color and phone the
        // label, which showMarker reads for the visible marker.
        MapPoint marker = new MapPoint();
        marker.id = id;
        marker.setLatitude(location.getLatitude());
        marker.setLongitude(location.getLongitude());
        marker.width = textColor;
        marker.height = markerColor;
        marker.phone = label;
        // A blank index becomes 1; otherwise it is parsed, so "3" gives label and z-order 3, and a
        // non-numeric string throws NumberFormatException.
        int index = TextUtils2.isBlank(indexStr) ? 1 : Integer.valueOf(indexStr);
        showMarker(marker, index);
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox bbox, boolean cancelCurrentLoad, final boolean ignoreFraction, boolean ignorePoints, boolean initial) {
        // Only bbox, cancelCurrentLoad and ignoreFraction reach the MapLoadTask constructor.
        return new MapLoadTask(bbox, cancelCurrentLoad, ignoreFraction) {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadMarkers();
            }

            @Override
            protected final void onPostExecute(Object markers) {
                // The render request makes the annotations and polylines added during the
                // background load appear.
                super.onPostExecute(markers);
                MapAnnotationFragment.this.map.getMapSurfaceView().requestRender();
            }

            // Any exception is logged and stops the load at that point, leaving earlier additions
            // on the map; the cursor is closed in every case.
            private ArrayList<MapAnnotation> loadMarkers() {
                ArrayList<MapAnnotation> ret = new ArrayList<>(200);
                Cursor cursor = null;
                try {
                    // Clearing first makes each load replace everything the previous load drew.
                    map.clearMap();

                    SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());
                    // Loaded before the cursor loop so each row's id can be compared with the
                    // featured POI.
                    selectedItem = Poi.loadFeatured(suggestionDao);

                    Trip trip = Trip.fetchCurrent(suggestionDao);

                    ItemCursor pItemCursor = new ItemCursor();
                    // Selects items for the current trip's pk and day number; the remaining
                    // filters are passed as null, -1 or false.
                    cursor = pItemCursor.queryCursor(0,
                                                     -1,
                                                     null,
                                                     trip.pk,
                                                     null,
                                                     null,
                                                     null,
                                                     null,
                                                     trip.dayNumber,
                                                     -1,
                                                     null,
                                                     false,
                                                     false,
                                                     null,
                                                     null,
                                                     suggestionDao);

                    Context context = getContext();

                    StoragePaths storagePaths = StoragePaths.getInstance(context);
                    // AppSettings2.init runs before appName is read to build the KML path, which
                    // also depends on the trip's share id and day.
                    AppSettings2.init(context);
                    String path = storagePaths.suggestedKmlPath(AppSettings2.appName, trip.shareId, trip.dayNumber);
                    // When the day's KML file exists, its placemarks supply the route lines and
                    // cursor rows add markers only.
                    boolean useKml = new File(path).exists();


                    // Raw List because it holds GeoPoints and may also receive selectedItem, a
                    // Poi.
                    List geoPoints = new ArrayList<>();
                    double lat, lon;

                    if (cursor != null) {
                        // Rewinding makes moveToNext start at the first row even if the cursor had
                        // already been moved.
                        cursor.moveToPosition(-1);
                    }
                    while (cursor != null && cursor.moveToNext()) {

                        lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                        lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));

                        // Invalid rows add no marker or route point but still occupy a cursor
                        // position, so numbering skips them: if row 2 is invalid, the markers read
                        // 1 and 3.
                        if (!CoordinateValidator.isValidCoordinate(lat, lon)) {
                            continue;
                        }
                        if (!useKml) {
                            geoPoints.add(org.mapsforge.geo.GeoPoint.create(lat, lon));
                        }
                        int poiUid = cursor.getInt(cursor.getColumnIndex("_id"));
                        MapAnnotation marker;
                        // The featured POI is labelled with its ZSYMBOL value in the subjects font
                        // and flagged; other rows show their 1-based cursor position in the
                        // default font.
                        if (selectedItem != null && selectedItem.id == poiUid) {
                            marker = ViewUtils.createBigMarker(poiUid, lat, lon, unselectedColor,
                                    cursor.getString(cursor.getColumnIndex("ZSYMBOL")), context, Typefaces.getMtripSubjectsFont(context));
                            marker.flagged = true;
                        } else {
                            marker = ViewUtils.createBigMarker(poiUid, lat, lon, unselectedColor, (cursor.getPosition() + 1) + "",
                                    context, Typefaces.defaultFont());
                        }
                        marker.current = true;
                        // zOrder equals the numeric label; onAnnotationSelected passes it back to
                        // showMarker as the index, so a redrawn marker keeps its number.
                        marker.zOrder = cursor.getPosition() + 1;
                        map.addAnnotationWithSettings(marker, SKAnimationSettings.ANIMATION_NONE);
                    }
                    // Without KML, the featured POI is appended after all trip rows as the last
                    // route point.
                    if (selectedItem != null && !useKml) {
                        geoPoints.add(selectedItem);
                    }

                    if (!useKml && geoPoints.size() > 0) {
                        SKMapSurfaceView mapSurfaceView = map.getMapSurfaceView();
                        SKPolyline routePolyline = MapSettingsHelper.createRoutePolyline(geoPoints);

                        // The route polyline is registered under identifier 189; whatever held
                        // that id is removed first.
                        map.removeAnnotation(189);
                        routePolyline.setIdentifier(189);
                        mapSurfaceView.addPolyline(routePolyline);

                        final com.skobbler.ngx.map.SKBoundingBox boundingBox = BoundingBox.boundingBoxOfCoordinates(geoPoints);
                        fitBoundingBox(boundingBox, 80, 300);
                    }

                    if (useKml) {
                        SKMapSurfaceView mapSurfaceView = map.getMapSurfaceView();

                        File kmlFile = new File(path);

                        // Placemark polylines get identifiers 1, 2, 3 and so on, in parse order.
                        int polyId = 1;
                        // try-with-resources closes the stream even when parsing or number
                        // conversion throws.
                        try (FileInputStream kmlStream = new FileInputStream(kmlFile)) {
                        for (Placemark pl : KmlParser.parse(kmlStream).placemarks) {
                            ArrayList<SKCoordinate> coordinates = new ArrayList<>();
                            String line = pl.coordinates;

                            // Placemarks with blank coordinates add no polyline.
                            if (TextUtils2.isBlank(line)) continue;

                            // KML coordinates: space-separated "lon,lat" pairs
                            String[] points = line.split(" ");
                            String[] xy;
                            // With a single point the coordinates list stays empty, yet a polyline
                            // is still built from it. For example, "10.5,59.9 10.6,59.95" gives
                            // points (lat 59.9, lon 10.5) and (lat 59.95, lon 10.6).
                            if (points != null && points.length > 1) {
                                for (String point : points) {
                                    xy = point.split(",");
                                    if (xy != null && xy.length > 1) {
                                        // KML order is lon,lat, so xy[1] is latitude; any third
                                        // altitude value is ignored, and a non-numeric part throws
                                        // into the outer catch.
                                        org.mapsforge.geo.GeoPoint mapPoint = new org.mapsforge.geo.GeoPoint(Double.valueOf(xy[1]), Double.valueOf(xy[0]));
                                        coordinates.add(mapPoint);
                                        // Collecting every placemark point lets the final bounding
                                        // box cover all of the lines.
                                        geoPoints.add(mapPoint);
                                    }
                                }
                            }
                            SKPolyline routePolyline = MapSettingsHelper.createRoutePolyline(coordinates);
                            routePolyline.setIdentifier(polyId++);

                            mapSurfaceView.addPolyline(routePolyline);

                        }
                        }
                        final com.skobbler.ngx.map.SKBoundingBox boundingBox = BoundingBox.boundingBoxOfCoordinates(geoPoints);
                        fitBoundingBox(boundingBox, 80, 300);
                    }
                } catch (FileNotFoundException e) {
                    // Neither handler rethrows, so the task still returns normally after a
                    // failure.
                    ExceptionReporter.logException(e, false);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {

                    // Runs whether the load finished or threw, so the cursor is never left open.
                    CommonUtils.closeCursor(cursor);
                }
                return ret;
            }
        };
    }

    @Override
    public final void onMapSetup() {
        // With no selected annotation the callout is hidden; otherwise the POI pager opens for
        // that annotation's id and its subject id.
        if (selectedAnnotation == null) {
            calloutView.setVisibility(View.GONE);
        } else {
            CameraFragment.showPoiPager(11000, selectedAnnotation.getUniqueID(),
               Poi.findSubjectId(selectedAnnotation.getUniqueID(), SuggestionDao.getInstance(getContext())),
                    false, 0, getChildFragmentManager());
        }
    }

    @Override
    public final void showMarker(MapPoint marker, final int index) {
        // clearOverlays runs before the null check, so even a null marker removes the previous
        // overlay.
        clearOverlays();

        if (marker == null)
            return;

        // Removing by id makes the new marker replace the old one instead of stacking on it.
        map.removeAnnotation(marker.id);

        // The overlay copy uses unselectedColor and is only stored in overlayAnnotation; the
        // marker added to the map below uses marker.height as its color. Both are labelled with
        // marker.phone for the featured POI and with the index for other points.
        MapAnnotation item = ViewUtils.createBigMarker(marker.id, marker.getLatitude(), marker.getLongitude(), unselectedColor,
                selectedItem != null && selectedItem.id == marker.id ? marker.phone :
                        String.valueOf(index), getContext(), selectedItem != null && selectedItem.id == marker.id
                ? Typefaces.getMtripSubjectsFont(getContext()) : Typefaces.defaultFont());
        item.current = true;
        item.zOrder = index;
        overlayAnnotation = item;

        MapAnnotation currentMarker = ViewUtils.createBigMarker(marker.id, marker.getLatitude(), marker.getLongitude(), marker.height,
                selectedItem != null && selectedItem.id == marker.id ? marker.phone :
                        String.valueOf(index), getContext(),selectedItem != null && selectedItem.id == marker.id
                ? Typefaces.getMtripSubjectsFont(getContext()) : Typefaces.defaultFont());
        currentMarker.current = true;
        currentMarker.zOrder = index;
        map.addAnnotation(currentMarker);
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // A user-placed annotation fits the map to the stored selected bounds instead of redrawing
        // a marker. The other branch requires the annotation, the map, a live activity and
        // calloutView.
        if (annotation instanceof MapAnnotation && ((MapAnnotation) annotation).userPlaced) {
            BoundingBox boundingBox = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(getContext()));
            fitMapDef(boundingBox);
        } else if (annotation != null && map != null && !isActivityGone() && calloutView != null) {
            MapPoint mapPoint = MapDao.loadPoi(annotation.getUniqueID(), false, SuggestionDao.getInstance(getContext()));
            // The cast expects a MapAnnotation; any other SKAnnotation type reaching here throws
            // ClassCastException.
            showMarker(mapPoint, ((MapAnnotation)annotation).zOrder);
            // The activity takes precedence; the parent fragment is notified only when the
            // activity is not a MapViewListener.
            if (getActivity() instanceof MapViewListener) {
                ((MapViewListener)getActivity()).onZoomChanged(annotation.getUniqueID());
            } else if (getParentFragment() instanceof MapViewListener) {
                ((MapViewListener)getParentFragment()).onZoomChanged(annotation.getUniqueID());
            }
        }
    }

    @Override
    public final void initLocationListener() {
        // After the listener resets, a forced, animated state change clears the annotations and
        // reloads the region.
        if (getActivity() instanceof MapViewListener) {
            ((MapViewListener)getActivity()).onMapReset();
        } else if (getParentFragment() instanceof MapViewListener) {
            ((MapViewListener)getParentFragment()).onMapReset();
        }
        onMapStateChanged(true, true, false, false);
    }

    @Override
    public final boolean prepareData() {
        // No preparation is needed, so data is always reported ready.
        return true;
    }

    @Override
    public final void onMapStateChanged(final boolean forced, final boolean animated, boolean initial, boolean ignoreFraction) {
        // Nothing happens until both the map and its surface view exist.
        if (map == null) return;
        SKMapSurfaceView mapSurfaceView = map.getMapSurfaceView();
        if (mapSurfaceView == null) return;

        // The animated flag triggers the clearing here: the running task is cancelled and every
        // annotation and custom POI is deleted before the reload starts.
        if (animated) {
            cancelMapTask();
            mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
        }
        SKCoordinateRegion region = mapSurfaceView.getCurrentMapRegion();
        // The current visible region becomes the load box; forced, initial and ignoreFraction pass
        // straight through to startLoadTask.
        BoundingBox bbox = new BoundingBox(mapSurfaceView.getBoundingBoxForRegion(region));
        startLoadTask(bbox, forced, initial, null, false, ignoreFraction);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_new;
    }

    /**
     * Region change callbacks are left empty, so panning alone does not reload markers here.
     */
    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {

    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {

    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {

    }

    @Override
    public final String getLogTag() {
        return "Map-Trip";
    }
}
