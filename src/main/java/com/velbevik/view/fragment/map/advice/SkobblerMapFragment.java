/*
 * Shows point-of-interest markers on a Skobbler map surface and reports marker selections to the
 * parent fragment. prepareData reads the stored map mode, which initLocationListener uses to pick
 * the first view: the most recent location in the "around me" mode, else a POI id from the
 * launching intent, else a reload of the visible region. onMapStateChanged turns the visible
 * region into a BoundingBox and hands it to startLoadTask. createRedrawTask supplies the task: its
 * background step queries subject ids and then their POIs into MapAnnotation markers, and its UI
 * step adds or removes those markers until the task is cancelled.
 */
package com.velbevik.view.fragment.map.advice;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.view.View;

import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.location2.LocationCache;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.MapAnnotation;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.tahiti.R;

import java.util.ArrayList;

public class SkobblerMapFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

    /**
     * Set in prepareData and cleared in onDestroy, so it holds a value only between those calls.
     */
    private AppSection mapMode;

    @Override
    public final boolean prepareData() {
        // When no mode is stored, the exploration section's id is passed as the fallback.
        mapMode = AppSection.valueOf(AppSettings.getStoredMapMode(getContext(), AppSection.EXPLORATION.id));
        return true;
    }

    @Override
    public final void initLocationListener() {
        // In this mode a cached location wins and the early return skips both the intent lookup
        // and the region reload; with no cached location the code falls through to them.
        if (mapMode == AppSection.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME) {
            Location lastLocation = LocationCache.getInstance().getRecentLocation();
            if (lastLocation != null) {
                map.centerOn(org.mapsforge.geo.GeoPoint.fromLocation(lastLocation));
                return;
            }
        }
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // The default is -1, and only ids above zero center the map, so a missing extra, 0 or
            // a negative id falls through to the reload.
            int mapPoiId = intent.getIntExtra("ID_POI_KEY_TO_CENTER", -1);
            if (mapPoiId > 0) {
                map.centerOnPoi(Poi.loadPoiBasic(mapPoiId, SuggestionDao.getInstance(getContext())));
                return;
            }
        }
        // Fallback path: an animated reload that clears the map but is not marked invalidated and
        // does not cancel a previous load.
        onMapStateChanged(true, true, false, false);
    }

    /**
     * Always consumes the touch: the touched id is wrapped in an annotation and reported, then the
     * region reloads without animation or clearing.
     */
    @Override
    public final boolean shouldInterceptTouch(int id) {
        SKAnnotation annotation = new SKAnnotation(id);
        notifyPoiSelected(annotation);
        onMapStateChanged(false, false, false, false);
        return true;
    }

    @Override
    public final void onAnnotationSelected(final SKAnnotation skAnnotation) {
        // User-placed annotations are never reported; the map is fitted to the stored selected
        // bounds instead. instanceof is false for null, so a null annotation reaches the guard
        // below.
        if (skAnnotation instanceof MapAnnotation && ((MapAnnotation) skAnnotation).userPlaced) {
            BoundingBox boundingBoxForRegion = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(getContext()));
            fitMapDef(boundingBoxForRegion);
            return;
        }
        if (skAnnotation == null || map == null || isActivityGone() || calloutView == null) {
            return;
        }
        notifyPoiSelected(skAnnotation);
    }

    /**
     * Reports only the annotation's unique id, and only when the parent fragment implements
     * PoiSelectionListener; otherwise the selection goes nowhere.
     */
    private void notifyPoiSelected(final SKAnnotation skAnnotation) {
        if (getParentFragment() instanceof PoiSelectionListener) {
            ((PoiSelectionListener) getParentFragment()).onPoiSelected(skAnnotation.getUniqueID());
        }
    }

    @Override
    public final void onMapStateChanged(boolean animateChange, boolean shouldClear, boolean isInvalidated, boolean shouldCancelPrevious) {
        // Returns without loading when the map, the activity or the surface view is gone.
        if (map == null || isActivityGone()) {
            return;
        }
        final SKMapSurfaceView mapSurfaceView = map.getMapSurfaceView();
        if (mapSurfaceView == null) {
            return;
        }
        // The pending map task is cancelled before the annotations and custom POIs are deleted, so
        // the reload starts from an empty surface.
        if (shouldClear) {
            cancelMapTask();
            mapSurfaceView.deleteAllAnnotationsAndCustomPOIs();
        }
        // The bounds come from the surface's current region at call time; no extra params are
        // passed.
        startLoadTask(
                new BoundingBox(mapSurfaceView.getBoundingBoxForRegion(mapSurfaceView.getCurrentMapRegion())),
                animateChange,
                isInvalidated,
                null,
                false,
                shouldCancelPrevious);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_sk_new_with_gps_and_ballon;
    }

    @Override
    public final String getLogTag() {
        return "Map";
    }

    @Override
    public final void initViews(View rootView) {
        super.initViews(rootView);
        rootView.setOnClickListener(DismissClickListener.instance);
    }

    @Override
    public void onDestroy() {
        // The base class is torn down first, then the selected annotation and mode are dropped.
        super.onDestroy();
        selectedAnnotation = null;
        mapMode = null;
    }

    @Override
    public final void onMapSetup() {
    }

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean animateChange, boolean isInvalidated, boolean shouldCancel, boolean shouldSchedule) {
        // The task's background step builds the marker list, and onPostExecute applies it on the
        // map.
        return new AbstractMapFragment.MapLoadTask(boundingBox, animateChange, isInvalidated) {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadPoiMarkers();
            }

            @Override
            protected final void onPostExecute(Object markers) {
                //noinspection unchecked
                ArrayList<MapAnnotation> viewsData = (ArrayList<MapAnnotation>) markers;
                // The base class's post-execute step runs before any marker is applied.
                super.onPostExecute(markers);
                // loadPoiMarkers always returns a list, so an empty list adds nothing here.
                if (markers != null) {
                    int index = 0;
                    for (MapAnnotation viewData : viewsData) {
                        new StringBuilder("onPostExecute.not.null:").append(index).append(" shouldCancel: ").append(cancelled);
                        index++;
                        // Cancellation is checked before each marker. If a list of three is
                        // cancelled after the first, one marker stays applied and the rest are
                        // skipped by the return.
                        if (!cancelled) {
                            // A hidden marker is removed by its unique id; any other is added with
                            // no animation.
                            if (viewData.hidden) {
                                map.removeAnnotation(viewData.getUniqueID());
                            } else {
                                map.addAnnotationWithSettings(viewData, SKAnimationSettings.ANIMATION_NONE);
                            }
                        } else {
                            return;
                        }
                    }
                }
            }

            private ArrayList<MapAnnotation> loadPoiMarkers() {
                getClass().getName();
                // Initial capacity only; the list grows past 200 if more rows arrive.
                ArrayList<MapAnnotation> arraylist = new ArrayList<>(200);
                try {
                    // The map is cleared before the queries run, so a failed query leaves it
                    // empty.
                    map.clearMap();
                    Cursor cursor = null;
                    try {
                        SuggestionDao dao = SuggestionDao.getInstance(getContext());
                        // The first cursor only gathers subject ids from ZSUBJECT_ZIDMTRIP and is
                        // closed before the variable is reused for the POI query.
                        cursor = Subject.querySubjectTranslations(dao);
                        ArrayList<Integer> subjectIds = new ArrayList<>();
                        while (cursor != null && cursor.moveToNext()) {
                            subjectIds.add(cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP")));
                        }
                        CommonUtils.closeCursor(cursor);

                        // Columns read per row: 0 the id, 1 and 2 two doubles, 3 an int, 5 a color
                        // string parsed with 0 as fallback, and 6 a string; column 4 is not read.
                        cursor = MapDao.queryPoisForSubjects(osmMapData, subjectIds, dao);
                        while (cursor != null && cursor.moveToNext()) {
                            final int indexId = cursor.getInt(0);
                            // When redraw is set, a POI matching either the start or the end
                            // marker is skipped.
                            boolean matchEndPoint = redraw && startMarker != null && startMarker.id == indexId;
                            boolean matchStartPoint = redraw && endMarker != null && endMarker.id == indexId;
                            final boolean shouldSkip = matchEndPoint || matchStartPoint;

                            if (shouldSkip) {
                                continue;
                            }
                            // The selected annotation gets the big marker view, and every other
                            // POI gets the normal one.
                            if (selectedAnnotation != null && indexId == selectedAnnotation.getUniqueID()) {
                                arraylist.add(ViewUtils.createViewMarker(indexId,
                                        cursor.getDouble(1),
                                        cursor.getDouble(2),
                                        redraw,
                                        map.getBigMarkerView(
                                                cursor.getInt(3),
                                                CommonUtils.parseColorOr(cursor.getString(5), 0), cursor.getString(6), null)
                                        , null));
                            } else {
                                arraylist.add(ViewUtils.createViewMarker(indexId,
                                        cursor.getDouble(1),
                                        cursor.getDouble(2),
                                        redraw,
                                        map.getMarkerView(
                                                cursor.getInt(3),
                                                CommonUtils.parseColorOr(cursor.getString(5), 0),
                                                cursor.getString(6)), null));
                            }
                        }
                        new StringBuilder("redrawPois 5 ").append(cancelled);
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    } finally {
                        CommonUtils.closeCursor(cursor);
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return arraylist;
            }
        };
    }

    /**
     * Taps on the map background are consumed here and do nothing.
     */
    static void dismiss() {
    }

    /**
     * Implemented by a parent fragment to receive the unique id of a selected POI.
     */
    public interface PoiSelectionListener {
        void onPoiSelected(int poiId);
    }
}
