/*
 * Airport map view built on BaseMapView. At construction it renders one gate marker bitmap from a
 * layout, shared by the gate items, and it loads its map file by airport code. Each loadSubjects
 * call cancels any running load and starts an AsyncTask that fills routeOverlay with subject POIs
 * (only when zoomed in) and nonTappableOverlay with the airport gates. The task then re-adds the
 * chosen departure and arrival gate items to pathOverlay and redraws; setGateDepArr and
 * setGateArrDep replace those two items.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.MapDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.MarkerPoiGateVector;
import com.velbevik.osm.views.overlay.TextLabelOverlay;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.LocatedPoint;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.airportguide.FlightGuideListFragment;
import com.tahiti.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Map view of an airport with its gates.
 */
public final class AirportOverlay extends BaseMapView {

    /**
     * Used to name the map file and to select which gates AirportPoint.collectAirports loads.
     */
    private final String airportCode;

    /**
     * One bitmap shared by every PoiOverlayItem, centred on the item point.
     */
    final BitmapDrawable gateDrawable;

    /**
     * A dimension in pixels, returned by PoiOverlayItem.getTextSize.
     */
    public final float gateTextSize;

    public AirportOverlay(final Context context, final DatabaseAccess database, String airportCode) {
        super(context, database, null);
        this.airportCode = airportCode;

        int subjColor = Color.parseColor("#4D4D4F");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.poi_marker_gate_layout, null);
        CommonUtils.ensureLayoutParams(layout);
        MarkerPoiGateVector markerV = (MarkerPoiGateVector) layout.findViewById(R.id.markerVector1);
        // Sets a fixed colour, blank text and the Subhead font before the layout is rendered.
        markerV.setSubjectMarkert(subjColor);

        // A freshly inflated view has measured sizes of zero, so both specs evaluate to 0, which
        // is MeasureSpec.UNSPECIFIED, and the layout measures to the size it wants.
        layout.measure(
                View.MeasureSpec.getSize(layout.getMeasuredWidth()),
                View.MeasureSpec.getSize(layout.getMeasuredHeight()));

        // A layout pass at the origin gives the view its bounds, which the drawing cache needs
        // before it can render.
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        // The snapshot is taken while the cache is enabled, and the cache is turned off right
        // after.
        layout.setDrawingCacheEnabled(true);
        final BitmapDrawable bd = new BitmapDrawable(getResources(), Bitmap.createBitmap(layout.getDrawingCache()));
        layout.setDrawingCacheEnabled(false);
        // Sets the drawable bounds centred on the item position, so the gate marker sits over the
        // point rather than hanging from it.
        gateDrawable = org.mapsforge.android.maps.overlay.ItemizedOverlay.boundCenter(bd);
        gateTextSize = getResources().getDimensionPixelSize(R.dimen.view_marker_gate_number_text_size_new);
    }

    /**
     * @param selected Set as the departure gate;
     */
    public final void setGateDepArr(AirportPoint selected) {
        if (selected != null) {
            // The previous departure item leaves the list before startItem is replaced. Next, the
            // first entry equal to the new item is removed and the item is appended, so it is
            // drawn last. A null selected only triggers a redraw.
            pathOverlay.getItems().remove(startItem);
            startItem = makeGateItem(selected);

            final List<BaseMapView.PointItem> points = pathOverlay.getItems();
            points.remove(startItem);
            points.add(startItem);
        }

        getOverlayController().redraw();
    }

    private PointItem makeGateItem(AirportPoint selected) {
        // Anonymous PointItem whose drawable is a gate balloon from MarkerBalloonFactory, built
        // from the current projection each time getDrawable2 is called.
        return new PointItem(selected) {
            @Override
            public Drawable getDrawable2(final AirportPoint point) {
                return MarkerBalloonFactory.createGateBalloon(new LocatedPoint(point), getProjection(),
                        AirportOverlay.this.getContext());
            }
        };
    }

    /**
     * @param selected Set as the arrival gate;
     */
    public final void setGateArrDep(AirportPoint selected) {
        if (selected != null) {
            // Same steps as setGateDepArr, applied to endItem.
            pathOverlay.getItems().remove(endItem);
            endItem = makeGateItem(selected);

            final List<BaseMapView.PointItem> points = pathOverlay.getItems();
            points.remove(endItem);
            points.add(endItem);
        }

        getOverlayController().redraw();
    }

    /**
     * Assembles the MapView overlays in drawing order.
     */
    @Override
    protected final void buildOverlays() {
        // The list order is the drawing order, so later entries draw on top. Entries guarded by
        // contains are added only once, however often this method runs.
        final List<org.mapsforge.android.maps.overlay.Overlay> clearTop = getOverlays();
        if (!clearTop.contains(nonTappableOverlay)) {
            clearTop.add(nonTappableOverlay);
        }
        clearTop.add(getMyLocationOverlay());

        clearTop.add(getUserPositionRouting());
        if (PolySteppedDrawer != null && !clearTop.contains(PolySteppedDrawer)) {
            clearTop.add(PolySteppedDrawer);
        }

        if (!clearTop.contains(routeOverlay)) {
            clearTop.add(routeOverlay);
        }

        if (!clearTop.contains(pathOverlay)) {
            clearTop.add(pathOverlay);
        }
        if (tapOverlay != null) {
            // Removing and re-adding moves the tap overlay to the end of the list, so it draws
            // above every overlay added before it.
            clearTop.remove(tapOverlay);
            clearTop.add(tapOverlay);
        }

        // The traffic marker overlay is included only when MapManager's showTraffic flag is set.
        if (MapManager.obtain(getApplicationContext()).showTraffic) {
            clearTop.add(markerOverlay);
        }

        clearTop.add(resultOverlay);

        // A label overlay with no text is added as the last entry.
        clearTop.add(showLabel((String) null));
    }

    @Override
    protected final File mapFileFor(final Context context) {
        // For example, the airport code "ABC" gives the name "abc_airport", which StoragePaths
        // turns into a path.
        return new File(StoragePaths.getInstance(context).mapFilePath(
                TextUtils2.emptyIfNull(airportCode).toLowerCase() + "_airport"));
    }

    /**
     * Gate label item: the label is the point's name, or an empty string when there is no item,
     * and onSelect and isTappable both return false. The text size is the value passed to the
     * constructor unless a subclass overrides getTextSize, and subclasses supply the drawable.
     */
    public abstract static class GateItem extends TextLabelOverlay<AirportPoint> {

        private final float scale;

        public GateItem(final AirportPoint item, float scale) {
            super(item);
            this.scale = scale;
        }

        @Override
        public final String getLabel() {
            return ((item != null) ? item.name : "");
        }

        @Override
        public final boolean onSelect() {
            return false;
        }

        @Override
        public final boolean isTappable() {
            return false;
        }

        @Override
        public float getTextSize() {
            return scale;
        }
    }

    @Override
    protected final org.mapsforge.android.maps.overlay.OverlayItem createOverlayItem(final AirportPoint item) {
        return null;
    }

    @Override
    public final boolean showSingleItem(Poi poi) {
        // Only a non-null POI inside bounds is shown: it is wrapped as an AirportPoint item, moved
        // to the end of routeOverlay, selected, offered to the listener for a balloon and animated
        // to. Returns true on success, and false for null, out-of-bounds or any exception, which
        // is logged.
        if ((poi != null) && poi.isInBounds()) {
            try {
                final AirportPoint point = new AirportPoint(poi);

                final PointItem zPathOverlayItem = new PointItem(point);
                final List<BaseMapView.PointItem> items = routeOverlay.getItems();
                items.remove(zPathOverlayItem);
                items.add(zPathOverlayItem);
                routeOverlay.setSelectedItem(zPathOverlayItem);
                if (listener != null) {
                    listener.onBalloonRequested(zPathOverlayItem, point, createCouponItem(point));
                }

                getMapViewPosition().animateTo(poi);
                return true;
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
                return false;
            }
        }
        return false;
    }

    @Override
    public final void showMapDef(BoundingBox poiBounds, final boolean moveTo, final boolean setCenter) {
        // Stored even when null, in which case loadSubjects returns without loading.
        this.mapTileDef = poiBounds;
        if (poiBounds != null) {
            // This is needed for the MapView to set map's boundaries
            a(poiBounds.minLongitude, poiBounds.minLatitude, poiBounds.maxLongitude, poiBounds.maxLatitude);
            // setting zoom level limits:
            org.mapsforge.android.maps.MapZoomControls zoomController = getMapZoomControls();
            // The minimum zoom is always applied, but the maximum only when it is not below the
            // current minimum; for example, min 15 with max 12 leaves the old maximum unchanged.
            zoomController.setZoomLevelMin((byte) poiBounds.minZoom);
            if (((byte) poiBounds.maxZoom) >= zoomController.zoomLevelMin) {
                zoomController.zoomLevelMax = (byte) poiBounds.maxZoom;
            }
            if (setCenter) {
                l();
            }
        }
    }

    @Override
    protected final synchronized void loadSubjects() {
        if (mapTileDef == null) {
            // nothing to load yet
            return;
        }

        // Cancelling a running load means only the newest task applies its results; a cancelled
        // AsyncTask does not run onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new AsyncTask() {

            @Override
            protected final Object doInBackground(final Object[] params) {
                return loadAirports();
            }

            @Override
            protected final void onPostExecute(final Object resultList) {
                // The start and end items are removed and appended again so they stay at the end
                // of pathOverlay and draw above its other items.
                if (((Boolean) resultList) && !isCancelled() && !B) {
                    // choose items to re-add:
                    final List<PointItem> points = pathOverlay.getItems();
                    if (startItem != null) {
                        // re-add start point item:
                        points.remove(startItem);
                        points.add(startItem);
                    }
                    if (endItem != null) {
                        // re-add end point item:
                        points.remove(endItem);
                        points.add(endItem);
                    }
                    AirportOverlay.this .getOverlayController().redraw();
                }
            }

            @Override
            protected final void onPreExecute() {
            }

            private Boolean loadAirports() {
                try {
                    final List<org.mapsforge.android.maps.overlay.OverlayItem> poiList = Collections.synchronizedList(new ArrayList<>());
                    Cursor locs = null;
                    try {
                        // subject may have been set as current to re-display;
                        final int subjectIndex = prefs.getInt(getCurrentPosition(), 0);
                        final org.mapsforge.android.maps.MapViewPosition mapViewPosition = getMapViewPosition();
                        // Zoomed out means at least three levels below the maximum: with a maximum
                        // of 20, any level up to 17 counts. In that case no subjects or POIs are
                        // queried and routeOverlay gets an empty list.
                        final boolean zoomLow = (mapViewPosition.getZoomLevel() <= (getZoomLevelMax() - 3));
                        if (!zoomLow) {
                            locs = MapDao.querySubjectsOnMap(database);
                            final ArrayList<Integer> subjectIds = new ArrayList<Integer>();
                            // 1. load Subjects:
                            while (locs != null && locs.moveToNext() && !B) {
                                // Keeps only the row at subjectIndex, so an index of 3 keeps row 3
                                // alone. When subjectIndex is 0 or negative, the row at position 0
                                // is kept instead.
                                if (subjectIndex != locs.getPosition() && (subjectIndex > 0 || locs.getPosition() != 0)) {
                                    continue;
                                }
                                final int pos = locs.getColumnIndex("ZSUBJECT_ZIDMTRIP");
                                final int subjectId = locs.getInt(pos);
                                subjectIds.add(subjectId);
                            }

                            // 2. load POIs within the visible bounding box:
                            final BoundingBox bb = mapViewPosition.getBoundingBox();
                            // POIs of the kept subject ids that lie inside the visible bounding
                            // box are added to poiList.
                            MapDao.addPoisForSubjects(bb, poiList, AirportOverlay.this, subjectIds, database);
                        }

                        routeOverlay.setItems(poiList);

                        // 3. load the airport gates:
                        List<org.mapsforge.android.maps.overlay.OverlayItem> aps = Collections.synchronizedList(new ArrayList<org.mapsforge.android.maps.overlay.OverlayItem>());
                        AirportPoint.collectAirports(aps, airportCode, AirportOverlay.this, database);

                        // The gate list replaces the non-tappable overlay's items wholesale on
                        // each load.
                        nonTappableOverlay.setItems(aps);

                        return true;
                    } catch (final Exception e) {
                        ExceptionReporter.logException(e, false);
                    } finally {
                        // Runs on both success and failure, so the cursor is closed either way.
                        CommonUtils.closeCursor(locs);
                    }
                } catch (final Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                // Returns false on any exception, so onPostExecute skips the re-add and the
                // redraw.
                return false;
            }
        };

        loadTask.execute();
    }

    /**
     * Preferences key combining the fragment class name and the app name; AppSettings2.init is
     * called before appName is read.
     */
    public final String getCurrentPosition() {
        final String name = FlightGuideListFragment.class.getName();
        AppSettings2.init(getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSettings2.appName;
    }

}
