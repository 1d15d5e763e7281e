/*
 * Shows one POI together with nearby safety-score markers on an SK map and opens a score balloon
 * for the chosen marker. prepareData reads the POI id and a score row id from the arguments and
 * looks up both the POI and the score's coordinate. Each load task clears the map, queries the
 * scores around the POI, draws one colored marker per row with valid coordinates, and records each
 * row's details in poiDetails keyed by ROW_ID; afterwards showPoi opens the highlighted score.
 * poiDetails is shared between the load task and UI callbacks, and every access to it goes through
 * poiDetailsLock. Score filters are loaded in the background, and choosing one makes
 * SafetyPoiSelectionListener reload the markers.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.MapMarker;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.TravelSafetyFilterViews;
import com.velbevik.view.fragment.map.google.DialogHelper;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SafetyPoiMapFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

    protected int highlightColor;
    /**
     * Maps a score marker's ROW_ID to the details bound into the score balloon; it is filled by
     * the load task, read by showPoi, and set to null in onDestroy.
     */
    protected HashMap<Integer, MapMarker> poiDetails = new HashMap<Integer, MapMarker>();
    /**
     * A separate lock object is used because onDestroy sets poiDetails itself to null.
     */
    private final Object poiDetailsLock = new Object();

    /**
     * Coordinate of the score row named by ID_SAFETY_SCORE; when both this and selectedPoi are
     * set, the map frames the two together.
     */
    private SKCoordinate poiCoordinate;
    /**
     * Row id of the score to highlight, -10 when the argument is missing.
     */
    private int safetyScore;
    private MapPoint selectedPoi;
    private View scoreBalloonView;

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_travel_safety_poi;
    }

    @Override
    public final String getLogTag() {
        return "Map-Safety-Poi";
    }

    @Override
    public final void initViews(View view) {
        super.initViews(view);
        scoreBalloonView = getView().findViewById(R.id.baloonMainLayout);

        final ViewGroup group = (ViewGroup) view.findViewById(R.id.filterContentLL);
        final SafetyPoiSelectionListener listener = new SafetyPoiSelectionListener(this);

        // The filter query runs off the UI thread; onResult casts the result to ArrayList and adds
        // no filter views when the fragment is gone or the list is empty.
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public final Object compute() throws Exception {
                return ScoreFilters.
                        loadScoreFilters(SuggestionDao.getInstance(group.getContext()));
            }

            @Override
            public final void onResult(Object result) {
                ArrayList filters = (ArrayList) result;
                super.onResult(filters);
                if (isActivityGone() || filters.isEmpty()) {
                    return;
                }
                TravelSafetyFilterViews.populateSafetyFilters(filters, group, listener);
            }
        });
    }

    @Override
    public final boolean prepareData() {
        Bundle bundle = getArguments();
        // Without arguments it reports failure; missing keys fall back to -10, and both database
        // lookups run on the calling thread.
        if (bundle == null) {
            return false;
        }
        int selectedPoiId = bundle.getInt("ID_POI_KEY", -10);
        safetyScore = bundle.getInt("ID_SAFETY_SCORE", -10);
        poiCoordinate = SafetyScoreQueries.getScoreCoordinate(safetyScore,
                SuggestionDao.getInstance(getContext()));
        selectedPoi = MapDao.loadPoi(selectedPoiId, false,
                SuggestionDao.getInstance(getContext()));
        return true;
    }

    @Override
    public final void setupComponents() {
        highlightColor = ContextCompat.getColor(getContext(), R.color.mainColor);
    }

    @Override
    public final void initLocationListener() {
        // A null bounding box with refresh set starts the first marker load.
        startLoadTask(null, true, false, null, false, false);
    }

    @Override
    public final void initLocation() {
        if (isActivityGone() || map == null) {
            return;
        }

        // With both the POI and its score coordinate known, the map frames them together;
        // otherwise it falls back to the map definition's bounds with a padding of 4.
        if (selectedPoi != null && poiCoordinate != null) {
            registerMapListeners();
            return;
        }

        BoundingBox mapDef = map.getMapDef();

        if (mapDef == null) {
            return;
        }
        fitBoundingBox(mapDef.toSkBoundingBox(), 4, 4);
    }

    /**
     * Frames the POI and its score coordinate, then opens the balloon for the POI's id; both
     * fields must be non-null, which each caller checks. If the 40 and 20 conversions give 80 and
     * 40 and the screen is 1920 px tall, topOffset is 80 + max(960, 80) = 1040 and bottomOffset is
     * 40 + 1040 = 1080.
     */
    private void registerMapListeners() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int minTopOffset = (int) CommonUtils.toPixels(40, metrics);
        int callOutOffset = AppSettings.getInstance(getContext()).screenHeight / 2;
        int topOffset = minTopOffset + Math.max(callOutOffset, minTopOffset);
        int bottomOffset = (int) CommonUtils.toPixels(20, metrics) + topOffset;

        SKCoordinate[] points = new SKCoordinate[2];
        // selectedPoi is used directly as a corner point, so a MapPoint has to be an SKCoordinate.
        points[0] = selectedPoi;
        points[1] = org.mapsforge.geo.GeoPoint.create(poiCoordinate.getLatitude(), poiCoordinate.getLongitude());
        com.skobbler.ngx.map.SKBoundingBox box = BoundingBox.boundingBoxOfCoordinateArray(points);
        int offsetLeft = (int) CommonUtils.toPixels(15, metrics);
        int offsetRight = (int) CommonUtils.toPixels(90, metrics);
        zoomToBoxWithPadding(box, offsetLeft, offsetRight, bottomOffset, 150);
        // showPoi looks this id up in poiDetails, whose keys are score ROW_ids, so the balloon
        // fills only if that key is present.
        showPoi(selectedPoi.id);
    }

    @Override
    public final void onMapStateChanged(boolean downloadMap, boolean reloadAddress, boolean wasModified, boolean keepCentralAnnotation) {
        if (map == null || isActivityGone()) {
            return;
        }

        SKMapSurfaceView mapView = map.getMapSurfaceView();
        if (mapView == null) {
            return;
        }

        // reloadAddress cancels the running load and removes all annotations before the visible
        // region is loaded again.
        if (reloadAddress) {
            cancelMapTask();
            mapView.deleteAllAnnotationsAndCustomPOIs();
        }

        // Loads only the region currently on screen.
        BoundingBox boundingBox = new BoundingBox(mapView.getBoundingBoxForRegion(mapView.getCurrentMapRegion()));

        startLoadTask(boundingBox, downloadMap, wasModified, null, false, keepCentralAnnotation);

    }

    /**
     * The whole check and display run under the lock, so a load task cannot clear or fill the map
     * of details halfway through.
     */
    protected final void showPoi(final int poiId) {
        synchronized (poiDetailsLock) {
        if (balloonView != null && poiDetails != null && poiId > 0 && !poiDetails.isEmpty()) {
            // The score balloon is made visible before the lookup, even when this id has no
            // details.
            scoreBalloonView.setVisibility(View.VISIBLE);
            MapMarker details = poiDetails.get(poiId);
            if (details != null) {
                showMarkerOverlays(details);
                MarkerBalloonFactory.bindSafetyScores(details, scoreBalloonView);
                ViewUtils.showWithSlideUp(balloonView);
            }
        }
        }
    }

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean refresh, boolean checkConnection, boolean wasModified, boolean keepCentralAnnotation) {
        return new AbstractMapFragment.MapLoadTask(boundingBox, refresh, checkConnection) {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadPoiMarkers();
            }

            @Override
            protected final void onPostExecute(Object result) {
                ArrayList<MapAnnotation> poiDetails = (ArrayList<MapAnnotation>) result;
                // The list is empty when no row matched safetyScore, when an overlay marker
                // already existed, or when the query failed.
                if (poiDetails.isEmpty()) {
                    return;
                }
                // Only a row whose ROW_ID equals safetyScore can be in the list, so the first
                // entry is the highlighted score.
                MapAnnotation selectedMarker = poiDetails.get(0);
                showPoi(selectedMarker.getUniqueID());
            }

            /**
             * Query DB and draw markers on the map
             */
            private ArrayList<MapAnnotation> loadPoiMarkers() {
                ArrayList<MapAnnotation> result = new ArrayList<MapAnnotation>();
                Cursor c = null;
                Context context = getContext();
                try {
                    map.clearMap();
                    synchronized (poiDetailsLock) {
                        poiDetails.clear();
                    }
                    c = SafetyScoreQueries.queryScoresInView(selectedPoi, SuggestionDao.getInstance(getContext()));
                    if (c != null) {
                        // Rewinding to -1 makes the first moveToNext land on row 0.
                        c.moveToPosition(-1);
                    }

                    int markerId;
                    double latitude;
                    double longitude;
                    String poiId;
                    int score;
                    MapAnnotation m;
                    boolean isHighlighted;
                    int color;
                    String text;
                    // Highlighting happens only while no overlay marker exists, so a reload after
                    // the user has picked a marker does not reselect the first score.
                    boolean defaultSelection = overlayAnnotation == null;
                    Typeface typeface = Typefaces.defaultFont();
                    while (c != null && c.moveToNext()) {
                        latitude = CursorReader.readDouble(c, "ZSS_ZLATITUDE");
                        longitude = CursorReader.readDouble(c, "ZSS_ZLONGITUDE");

                        // Rows with invalid coordinates get neither a marker nor an entry in
                        // poiDetails.
                        if (!CoordinateValidator.isValidCoordinate(latitude, longitude)) {
                            continue;
                        }
                        score = DatabaseAccess.getIntColumn(c, "ZSS_ZSCORE");
                        poiId = DatabaseAccess.getString(c, "_id");
                        markerId = DatabaseAccess.getIntColumn(c, "ROW_ID");
                        // With safetyScore 42 and rows whose ROW_ids are 41 and 42, only row 42 is
                        // drawn highlighted and returned.
                        isHighlighted = defaultSelection && safetyScore == markerId;
                        color = MarkerBalloonFactory.scoreToColor(score);
                        text = StringFormatter.format(context, "%d", score);

                        m = ViewUtils.createDayMarker(markerId, latitude, longitude, isHighlighted, color, text, context, typeface);
                        map.addAnnotationWithSettings(m, SKAnimationSettings.ANIMATION_NONE);
                        if (defaultSelection && safetyScore == markerId) {
                            result.add(m);
                        }
                        // Keyed by the same ROW_ID that was given to createDayMarker.
                        synchronized (poiDetailsLock) {
                            poiDetails.put(markerId, DialogHelper.createMarker(c, poiId, latitude, longitude, context));
                        }
                    }

                    // The POI's large marker is added after all score markers.
                    if (selectedPoi != null) {
                        MapAnnotation selectionMarker = ViewUtils.createViewMarker(selectedPoi.id, selectedPoi.getLatitude(),
                                selectedPoi.getLongitude(), false,
                                map.getBigMarkerView(selectedPoi.width, selectedPoi.height, selectedPoi.phone, null),
                                null);
                        map.addAnnotationWithSettings(selectionMarker, SKAnimationSettings.ANIMATION_NONE);
                    }

                } catch (Exception e) {
                    // On failure the markers added so far stay, the collected list is still
                    // returned, and the finally block closes the cursor.
                    ExceptionReporter.logException(e, false);
                } finally {
                    CommonUtils.closeCursor(c);
                }
                return result;
            }
        };
    }

    /**
     * Replaces the plain marker with a highlighted copy under the same id, and keeps an
     * unhighlighted copy in overlayAnnotation; the marker's count gives the color and its code
     * gives the label.
     */
    private void showMarkerOverlays(MapMarker marker) {
        clearOverlays();
        map.removeAnnotation(marker.id);
        Context context = getContext();
        Typeface typeface = Typefaces.defaultFont();
        overlayAnnotation = ViewUtils.createDayMarker(marker.id, marker.getLatitude(),
                marker.getLongitude(), false, MarkerBalloonFactory.scoreToColor(marker.count), marker.code, context, typeface);
        MapAnnotation overlay = ViewUtils.createDayMarker(marker.id, marker.getLatitude(),
                marker.getLongitude(), true, MarkerBalloonFactory.scoreToColor(marker.count), marker.code, context, typeface);
        map.addAnnotation(overlay);
    }

    @Override
    public final View createBalloonView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.custom_balloon_overlay_osm_no_arrow, null);
        view.findViewById(R.id.arrowBallon1).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // A tap on the selected POI's own marker is ignored; any other annotation opens its score
        // details, and all of them do when no POI is selected.
        if (selectedPoi == null || annotation == null || selectedPoi.id != annotation.getUniqueID()) {
            if (annotation != null) {
                showPoi(annotation.getUniqueID());
            }
        }
    }

    @Override
    public final void hideBalloonView() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onMapSetup() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared and nulled under the lock so that no showPoi call is reading it at that moment.
        synchronized (poiDetailsLock) {
            if (poiDetails != null) {
                poiDetails.clear();
                poiDetails = null;
            }
        }
        selectedPoi = null;
        poiCoordinate = null;
    }

    @Override
    public final void onStateChanged(int offsetBottom) {
        // While the POI and its score coordinate are both known, a layout change refits both
        // instead of using the base offset handling.
        if (selectedPoi != null && poiCoordinate != null) {
            registerMapListeners();
            return;
        }
        super.onStateChanged(offsetBottom);
    }
}
