/*
 * Shows safety scores around a point of interest on a Google map: coloured score markers, the
 * selected score drawn large, and the POI's own marker. prepareData reads the score and POI ids
 * from the arguments. loadInBackground queries the scores and builds marker options plus a lookup
 * keyed by row _id, and onDataLoaded swaps that lookup into markerMap and adds the markers. Marker
 * snippets carry "id,score text,color"; tap handling and the info window adapter split them to
 * find their data. Taps open a slide-up balloon that a map click or a balloon click dismisses.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.MapMarker;
import com.velbevik.poi.MapPoint;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.AbstractMapFragment;
import com.velbevik.view.fragment.map.TravelSafetyFilterViews;
import com.velbevik.view.fragment.map.google.model.MapMarkerItem;
import com.skobbler.ngx.SKCoordinate;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SafetyPoiMapFragment extends AbstractGoogleMapFragment {
    /**
     * Row id of the score named in the arguments, -10 when absent; the row whose ROW_ID matches it
     * gets the big marker.
     */
    private int safetyScoreId;
    /**
     * POI from the arguments. Its own marker is ignored by the tap and info-window handlers, and
     * together with scoreCoordinate it decides the camera framing.
     */
    private Poi poi;
    /**
     * Location of the selected score; when it is null, the camera falls back to the map's default
     * bounds.
     */
    private SKCoordinate scoreCoordinate;
    /**
     * Keyed by the score row's _id, which is also the first field of each marker snippet, so a
     * tapped marker can be matched to its data. It is replaced on every load and set to null in
     * onDestroy.
     */
    protected HashMap<String, MapMarker> markerMap = new HashMap<>();

    /**
     * Loads the list of score filters off the main thread and builds filter views inside
     * filterContentLL; picking one goes to PoiIndexListener.
     */
    @Override
    public final void initViews(View v) {
        super.initViews(v);
        final ViewGroup group = (ViewGroup) v.findViewById(R.id.filterContentLL);
        final PoiIndexListener listener = new PoiIndexListener(this);
        AsyncRunner.runInBackground(new BackgroundTask<ArrayList>() {
            @Override
            public ArrayList compute() throws Exception {
                return ScoreFilters.loadScoreFilters(SuggestionDao.getInstance(group.getContext()));
            }

            @Override
            public void onResult(ArrayList param) {
                super.onResult(param);
                // A detached fragment or an empty filter list leaves the container untouched.
                if (SafetyPoiMapFragment.this.isActivityGone() || param.isEmpty()) {
                    return;
                }
                TravelSafetyFilterViews.populateSafetyFilters(param, group, listener);
            }
        });
    }

    @Override
    public final void onLoadFinished() {
        super.onLoadFinished();
        // Both the wrapper and its inner GoogleMap can be absent; without either there is nothing
        // to attach the adapter to.
        if (this.map == null) {
            return;
        }
        GoogleMap googleMap = ((GoogleMtripMap) this.map).map;
        if (googleMap == null) {
            return;
        }
        googleMap.setInfoWindowAdapter(createInfoWindowAdapter());
    }

    @Override
    public final void initLocation() {
        // With both a POI and a score coordinate, it frames the pair. Otherwise it fits the camera
        // to the wrapper's mapDef bounds with no padding, and does nothing if those are null.
        if (isActivityGone() || this.map == null) {
            return;
        }
        if (this.poi != null && this.scoreCoordinate != null) {
            fitToPoiAndScore();
            return;
        }
        BoundingBox boundingBox = ((GoogleMtripMap) this.map).mapDef;
        if (boundingBox == null) {
            return;
        }
        ((GoogleMtripMap) this.map).moveCamera(CameraUpdateFactory.newLatLngBounds(boundingBox.toLatLngBounds(), 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HashMap<String, MapMarker> hashMap = this.markerMap;
        if (hashMap != null) {
            hashMap.clear();
            this.markerMap = null;
        }
        this.poi = null;
        this.scoreCoordinate = null;
    }

    @Override
    public final void onStateChanged(int visibility) {
        // While a POI and score are known, a state change re-frames them in place of the base
        // class behaviour.
        if (this.poi != null && this.scoreCoordinate != null) {
            fitToPoiAndScore();
        } else {
            super.onStateChanged(visibility);
        }
    }

    /**
     * Fits the camera to the POI and the score. The two computed values are passed as the width
     * and height of the box the bounds must fit in, with 15 px padding. Example: a 1080×1920
     * screen where 40 converts to 80 gives width max(540, 80) = 540 and height max(192, 80) + 80 =
     * 272.
     */
    private void fitToPoiAndScore() {
        int basePadding = (int) CommonUtils.toPixels(40, getResources().getDisplayMetrics());
        AppSettings settings = AppSettings.getInstance(getContext());
        double top = settings.screenHeight * 0.1d;
        double d = basePadding;
        int bottomPadding = (int) (Math.max(top, d) + d);
        ((GoogleMtripMap) this.map).moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(this.poi.asLatLng()).include(org.mapsforge.geo.GeoPoint.toLatLng(this.scoreCoordinate)).build(), (int) Math.max(settings.screenWidth * 0.5d, d), bottomPadding, 15));
    }

    /**
     * typeRes is ignored, so every icon here is the big marker drawable for activeRes with the
     * given text.
     */
    @Override
    protected final Bitmap createIcon(int typeRes, int activeRes, String text) {
        return toBitmap(MarkerBalloonFactory.createBigMarkerDrawable(activeRes, text, getContext()));
    }

    /**
     * Starts the asynchronous map load; MapReadyHandler carries on the setup once the GoogleMap
     * exists.
     */
    @Override
    protected final void registerMapListener() {
        ((GoogleMtripMap) this.map).loadMap(new MapReadyHandler(this));
    }

    @Override
    protected final boolean onItemTap(MapMarkerItem item) {
        HashMap<String, MapMarker> hashMap;
        // Every path returns true, consuming the tap. It stops early when there is no snippet, no
        // balloon or no loaded lookup.
        if (item == null || TextUtils2.isBlank(item.snippet) || this.balloonLayout == null || (hashMap = this.markerMap) == null || hashMap.isEmpty()) {
            return true;
        }
        // The snippet's first field is the row _id, which is also the markerMap key.
        String idAsKey = item.snippet.split(",")[0];
        Poi poi = this.poi;
        // A tap on the POI's own marker shows no balloon.
        if (poi != null && poi.id == TextUtils2.toIntOrMinusOne(idAsKey)) {
            return true;
        }
        showMarkerInfo(this.markerMap.get(idAsKey));
        return true;
    }

    private void showMarkerInfo(MapMarker info) {
        // Fills the balloon with the score's data, then pads the map's bottom by the balloon
        // height so map controls and the camera target sit above it.
        if (this.balloonLayout == null || info == null) {
            return;
        }
        MarkerBalloonFactory.bindSafetyScores(info, getView());
        ViewUtils.showWithSlideUp(this.balloonLayout);
        ((GoogleMtripMap) this.map).map.setPadding(0, 0, 0, getBalloonPadding());
    }

    @Override
    protected final void showBalloon(MapPoint point) {
        // Precondition: point must be a MapMarker, because it is cast before binding.
        if (this.balloonLayout == null) {
            return;
        }
        MapMarker mapMarker = (MapMarker) point;
        MarkerBalloonFactory.bindCompositePoiDetails(mapMarker, Typefaces.getMtripSubjectsFont(getContext()), this.balloonLayout);
        // Clicking the balloon hides it again.
        this.balloonLayout.setOnClickListener(new BalloonClickListener(this));
        ViewUtils.showWithSlideUp(this.balloonLayout);
        ((GoogleMtripMap) this.map).map.setPadding(0, 0, 0, getBalloonPadding());
    }

    @Override
    protected final int getBalloonPadding() {
        // 40 converted to pixels plus 30. For example, 110 when the conversion gives 80.
        return ((int) CommonUtils.toPixels(40, getResources().getDisplayMetrics())) + 30;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Finds the data by the snippet's id. Returning true consumes the click, so the map's
        // default camera move and window do not happen.
        String idAsKey = marker.getSnippet().split(",")[0];
        MapMarker info = this.markerMap.get(idAsKey);
        if (info == null) {
            return true;
        }
        // The window comes from the adapter built in createInfoWindowAdapter.
        marker.showInfoWindow();
        showMarkerInfo(info);
        return true;
    }

    @Override
    protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {
            // Window view cached across markers, so inflation happens once per adapter.
            View infoView;

            @Override
            public View getInfoWindow(Marker marker) {
                try {
                    marker.setInfoWindowAnchor(0.5f, 1.0f);
                    // snippet: id, score text, marker color
                    String[] info = marker.getSnippet().split(",");
                    // Returning null for the POI's own marker makes the map call getInfoContents,
                    // which also returns null, so the default window is used.
                    if (SafetyPoiMapFragment.this.poi != null && SafetyPoiMapFragment.this.poi.id == TextUtils2.toIntOrMinusOne(info[0])) {
                        return null;
                    }
                    if (this.infoView == null) {
                        View inflateMarkerViewScaled = MarkerBalloonFactory.inflateMarkerViewScaled(TextUtils2.toIntOrMinusOne(info[2]), info[1], SafetyPoiMapFragment.this.getContext(), null, R.layout.marker_big_layout, 0.0f);
                        this.infoView = inflateMarkerViewScaled;
                        return inflateMarkerViewScaled;
                    }
                    View bindMarkerView = MarkerBalloonFactory.bindMarkerView(TextUtils2.toIntOrMinusOne(info[2]), info[1], null, this.infoView, 0.0f);
                    this.infoView = bindMarkerView;
                    return bindMarkerView;
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };
    }

    @Override
    protected final boolean useClustering() {
        return false;
    }

    @Override
    protected final Object[] loadInBackground() {
        if (isActivityGone()) {
            return null;
        }
        ArrayList<MarkerOptions> values;
        Context context;
        MarkerOptions selectedMarker = null;
        // A fresh lookup for each load, so entries from an earlier filter do not linger.
        HashMap<String, MapMarker> loaded = new HashMap<>();
        try {
            values = new ArrayList<>();
            context = getContext();
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
        // The query takes the current POI, which may be null. The try-with-resources closes the
        // cursor even when a row throws.
        try (Cursor cursor = SafetyScoreQueries.queryScoresInView(this.poi, SuggestionDao.getInstance(getContext()))) {
            if (cursor != null) {
                // Rewinds to before the first row so that moveToNext visits every row.
                cursor.moveToPosition(-1);
            }
            Typeface typeface = Typefaces.defaultFont();
            while (cursor != null && cursor.moveToNext()) {
                double lat = CursorReader.readDouble(cursor, "ZSS_ZLATITUDE");
                double lon = CursorReader.readDouble(cursor, "ZSS_ZLONGITUDE");
                // Rows with invalid coordinates get neither a marker nor a lookup entry.
                if (CoordinateValidator.isValidCoordinate(lat, lon)) {
                    int score = DatabaseAccess.getIntColumn(cursor, "ZSS_ZSCORE");
                    String id = DatabaseAccess.getString(cursor, "_id");
                    DatabaseAccess.getString(cursor, "ZSS_ZDISTRICT");
                    int rowScoreId = DatabaseAccess.getIntColumn(cursor, "ROW_ID");
                    // the selected score gets the big marker; snippet is "id,score text,color"
                    MarkerOptions options = new MarkerOptions().position(new LatLng(lat, lon)).icon(this.safetyScoreId == rowScoreId ? BitmapDescriptorFactory.fromBitmap(toBitmap(MarkerBalloonFactory.createTypedBigMarkerDrawable(MarkerBalloonFactory.scoreToColor(score), ViewUtils.formatNumber(score, context), typeface, context))) : BitmapDescriptorFactory.fromBitmap(toBitmap(MarkerBalloonFactory.createMarkerDrawable(MarkerBalloonFactory.scoreToColor(score), ViewUtils.formatNumber(score, context), typeface, context)))).snippet(id + "," + ViewUtils.formatNumber(score, context) + "," + MarkerBalloonFactory.scoreToColor(score));
                    // The selected score is kept out of the plain list so onDataLoaded can add it
                    // separately and open it.
                    if (rowScoreId == this.safetyScoreId) {
                        selectedMarker = options;
                    } else {
                        values.add(options);
                    }
                    HashMap<String, MapMarker> hashMap = loaded;
                    MapMarker mapMarker = new MapMarker(lat, lon);
                    mapMarker.title = id;
                    // code holds the score as text and count holds it as a number.
                    mapMarker.code = CursorReader.readText(cursor, "ZSS_ZSCORE");
                    mapMarker.count = DatabaseAccess.getIntColumn(cursor, "ZSS_ZSCORE");
                    mapMarker.subtitle = CursorReader.readText(cursor, "ZBALOON_DATA");
                    mapMarker.detail = CursorReader.readText(cursor, "ZSS_COMPOSITE_TITLE");
                    String provinceText = CursorReader.readText(cursor, "ZSS_ZPROVINCE");
                    String cityText = CursorReader.readText(cursor, "ZSS_ZCITY");
                    String countryText = CursorReader.readText(cursor, "ZSS_ZCOUNTRY");
                    // A province equal to the city is dropped so the place is not named twice. For
                    // example, city and province both "Oslo" leave only the city.
                    if (!TextUtils2.isBlank(cityText) && cityText.equalsIgnoreCase(provinceText)) {
                        provinceText = "";
                    }
                    // "Overall" rows get a "province, country" label, or whichever of the two is
                    // present. Other rows get "city, province, country" wrapped in the
                    // Neighborhood_in_STRING resource. For example, Lyon, Rhône and France give
                    // "Lyon, Rhône, France" inside it.
                    if ("Overall".equalsIgnoreCase(CursorReader.readText(cursor, "ZSS_ZDISTRICT"))) {
                        if (!TextUtils2.isBlank(provinceText) && !TextUtils2.isBlank(countryText)) {
                            mapMarker.iconName = provinceText + ", " + countryText;
                        } else if (!TextUtils2.isBlank(provinceText)) {
                            mapMarker.iconName = provinceText;
                        } else if (!TextUtils2.isBlank(countryText)) {
                            mapMarker.iconName = countryText;
                        }
                    } else {
                        String details = "";
                        if (!TextUtils2.isBlank(provinceText) && !TextUtils2.isBlank(countryText)) {
                            StringBuilder builder = new StringBuilder().append(TextUtils2.isBlank(cityText) ? "" : cityText + ", ").append(provinceText).append(", ");
                            if (!TextUtils2.isBlank(countryText)) {
                                details = countryText;
                            }
                            details = builder.append(details).toString();
                        } else if (!TextUtils2.isBlank(provinceText)) {
                            StringBuilder builder = new StringBuilder().append(TextUtils2.isBlank(cityText) ? "" : cityText + ", ");
                            if (!TextUtils2.isBlank(provinceText)) {
                                details = provinceText;
                            }
                            details = builder.append(details).toString();
                        } else if (!TextUtils2.isBlank(countryText)) {
                            StringBuilder builder = new StringBuilder().append(TextUtils2.isBlank(cityText) ? "" : cityText + ", ");
                            if (!TextUtils2.isBlank(countryText)) {
                                details = countryText;
                            }
                            details = builder.append(details).toString();
                        }
                        // When province and country are both blank, iconName stays unset, whatever
                        // the city holds.
                        if (!TextUtils2.isBlank(details)) {
                            mapMarker.iconName = context.getString(R.string.Neighborhood_in_STRING, details);
                        }
                    }
                    mapMarker.priority = CursorReader.readInt(cursor, "ZSS_ZCOMPOSITESCORE");
                    hashMap.put(id, mapMarker);
                }
            }
        } catch (Exception ex) {
            // A failing row ends the loop, but markers built before it are still returned.
            ExceptionReporter.logException(ex, false);
        }
        try {
            Poi poi = this.poi;
            if (poi != null) {
                // The POI marker goes into the plain list and is added together with the score
                // markers.
                values.add(poi.toMarkerOptions(getIconFor(poi), false));
            }
            return new Object[]{values, selectedMarker, loaded};
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    @Override
    protected final void onDataLoaded(Object[] data) {
        // Runs after loadInBackground. The lookup is swapped in before markers are added, so later
        // taps match the new snippets.
        if (!isActivityGone() && data != null) {
            try {
                this.markerMap = (HashMap<String, MapMarker>) data[2];
                MarkerBoundsHelper.addMarkers((ArrayList) data[0], (GoogleMtripMap) this.map);
                if (data[1] != null) {
                    // Adding the selected marker and passing it to onMarkerClick opens its window
                    // and balloon straight away.
                    onMarkerClick(((GoogleMtripMap) this.map).addMarker((MarkerOptions) data[1]));
                }
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
    }

    @Override
    protected final void onLoadStarted() {
        // Removes all markers before a reload, so results from an earlier filter or camera
        // position do not remain.
        if (this.map != null) {
            ((GoogleMtripMap) this.map).map.clear();
        }
    }

    @Override
    public final boolean prepareData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.safetyScoreId = bundle.getInt("ID_SAFETY_SCORE", -10);
            this.scoreCoordinate = SafetyScoreQueries.getScoreCoordinate(this.safetyScoreId, SuggestionDao.getInstance(getContext()));
            this.poi = Poi.loadById(bundle.getInt("ID_POI_KEY", -10), SuggestionDao.getInstance(getContext()));
        }
        return true;
    }

    @Override
    public final void initLocationListener() {
        // new Handler() binds to the calling thread's looper, so the reload is posted there one
        // second later.
        new Handler().postDelayed(new ReloadRunnable(this), 1000L);
    }

    @Override
    public final void onMapStateChanged(boolean center, boolean zoom, boolean fromNetwork, boolean isFilterChange) {
        // Every camera or filter change triggers a full reload, whatever the flags say.
        loadDataAsync();
    }

    @Override
    public final void onMapCenterChanged(org.mapsforge.geo.GeoPoint point) {
        loadDataAsync();
    }

    @Override
    public final AbstractMapFragment.MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean center, boolean zoom, boolean fromNetwork, boolean isFilterChange) {
        // Returns null; reloads in this fragment go through loadDataAsync instead.
        return null;
    }

    @Override
    public final void setupComponents() {
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google_travel_safety_poi;
    }

    @Override
    public final String getLogTag() {
        return "Map-Safety-Poi-G";
    }

    @Override
    public final boolean shouldInterceptTouch(int pointerCount) {
        // Claims touches for any pointer count.
        return true;
    }
}
