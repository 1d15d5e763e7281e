/*
 * Shows safety scores on a Google map as score-labelled markers and opens a detail balloon for the
 * tapped marker. Map movement, map state changes and filter changes all call loadDataAsync.
 * loadInBackground then queries the scores inside the map wrapper's mapDef box and returns marker
 * options plus a lookup by row id, which onDataLoaded installs into markers and adds to the map.
 * Each marker snippet carries "id,score text,color", and the tap handlers and the info window
 * adapter all split that string on commas, so its layout must stay the same in all three. Filter
 * rows are loaded once in initViews, and a selection is routed through FeatureFlags.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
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
import com.velbevik.poi.SafetyScoreQueries;
import com.velbevik.poi.ScoreFilters;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.TravelSafetyFilterViews;
import com.velbevik.view.fragment.map.google.model.MapMarkerItem;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.velbevik.view.map.BaseTripMapActivity;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogHelper extends AbstractGoogleMapFragment {

    /**
     * Maps the row id at the start of each marker snippet to the MapMarker shown in its balloon;
     * onDataLoaded replaces it wholesale and onDestroy sets it to null.
     */
    protected HashMap<String, MapMarker> markers = new HashMap<>();
    /**
     * Inner balloon view that the factory binds details into; its measured height also feeds
     * getBalloonPadding.
     */
    private View balloonMainView;

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google_travel_safety;
    }

    @Override
    public final String getLogTag() {
        return "Map-Safety";
    }

    @Override
    public final boolean isFilterEnabled() {
        return true;
    }

    @Override
    public final boolean shouldInterceptTouch(int action) {
        return true;
    }

    @Override
    protected final boolean useClustering() {
        return false;
    }

    @Override
    public final void setupComponents() {
        // Nothing to set up.
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox bb, boolean overrideMapDef, boolean useTravelFilter,
                                   boolean des, boolean flair) {
        // No redraw task is supplied; markers here are rebuilt through loadDataAsync instead.
        return null;
    }

    @Override
    public final void initViews(View mainView) {
        super.initViews(mainView);

        balloonMainView = getView().findViewById(R.id.baloonMainLayout);

        ViewGroup group = mainView.findViewById(R.id.filterContentLL);
        // One listener instance sends every filter index change to a background select-and-reload
        // task.
        FeatureFlags listener = new FeatureFlags(this);
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public void onResult(final Object list) {
                super.onResult(list);

                // Nothing is added when the host is gone or no filter rows came back, so the
                // filter container keeps its current children.
                if(isActivityGone() || ((ArrayList)list).isEmpty())
                    return;

                TravelSafetyFilterViews.populateSafetyFilters((ArrayList)list, group, listener);
            }

            @Override
            public Object compute() throws Exception {
                // Runs off the main thread and takes the database instance from the filter group's
                // context.
                return ScoreFilters.loadScoreFilters(SuggestionDao.getInstance(group.getContext()));
            }
        });
    }

    @Override
    public final void onLoadFinished() {
        super.onLoadFinished();
        // The wrapper and its inner GoogleMap are both checked, so if either is missing no adapter
        // is installed.
        if(map == null)
            return;
        GoogleMap map = ((GoogleMtripMap) this.map).map;
        if(map == null)
            return;
        map.setInfoWindowAdapter(createInfoWindowAdapter());
    }

    @Override
    public final void initLocation() {
        if(isActivityGone() || map == null)
            return;

        BoundingBox mapDef = ((GoogleMtripMap) map).mapDef;

        // With no definition box the camera stays where it is; otherwise it frames the box with
        // zero padding.
        if(mapDef == null)
            return;

        ((GoogleMtripMap) map).moveCamera(CameraUpdateFactory.newLatLngBounds(mapDef.toLatLngBounds(), 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the lookup, so callbacks that run after destruction see markers as null.
        if(markers != null) {
            markers.clear();
            markers = null;
        }
    }

    @Override
    protected final void registerMapListener() {
        ((GoogleMtripMap) map).loadMap(new TravelSafetyMapReadyHandler(this));
    }

    @Override
    protected final boolean onItemTap(MapMarkerItem item) {
        String markerId;
        // A tap needs a non-blank snippet, a balloon layout and a loaded, non-empty lookup; the
        // tap is reported as handled either way.
        if(item != null && !TextUtils2.isBlank(item.snippet) && balloonLayout != null && markers != null && !markers.isEmpty())
        {
            // Takes the text before the first comma, e.g. a snippet "42,8,..." gives the key "42".
            markerId = item.snippet.split(",")[0];
            // An id missing from the lookup gives null, which showMarkerBalloon ignores.
            showMarkerBalloon(markers.get(markerId));
        }

        return true;
    }

    private void showMarkerBalloon(MapMarker mp)
    {
        if(balloonLayout == null)
            return;

        if(mp == null)
            return;

        // Binds only the score fields; unlike showBalloon, no click listener is set on the balloon
        // here.
        MarkerBalloonFactory.bindSafetyScores(mp, balloonMainView);

        ViewUtils.showWithSlideUp(balloonLayout);
        ((GoogleMtripMap) map).map.setPadding(0, 0, 0, getBalloonPadding());
    }

    @Override
    protected final void showBalloon(MapPoint mp) {
        if(balloonLayout == null)
            return;

        // Casts mp to MapMarker, so callers must pass one.
        MarkerBalloonFactory.bindCompositePoiDetails((MapMarker) mp, Typefaces.getMtripSubjectsFont(getContext()), balloonMainView);
        balloonLayout.setOnClickListener(new BalloonHideClickListener(this));
        ViewUtils.showWithSlideUp(balloonLayout);
        ((GoogleMtripMap) map).map.setPadding(0, 0, 0, getBalloonPadding());
    }

    @Override
    protected final int getBalloonPadding() {

        // Inside a BaseTripMapActivity, the activity's bottom padding is used as is.
        if(getActivity() instanceof BaseTripMapActivity)
            return ((BaseTripMapActivity)getActivity()).getMapBottomPadding();

        // Otherwise 80 is converted by CommonUtils.toPixels plus 30, raised to the balloon's
        // measured height plus 30 if larger; e.g. a conversion of 160 gives 190, and a balloon
        // measured at 250 gives 280.
        int padding = (int) CommonUtils.toPixels(80, getResources().getDisplayMetrics()) + 30;
        if(balloonMainView != null)
            padding = Math.max(padding, balloonMainView.getMeasuredHeight() + 30);
        return padding;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {

        // The info window is shown before the lookup, so the score bubble appears even when no
        // balloon data exists for the id.
        marker.showInfoWindow();
        String markerId = marker.getSnippet().split(",")[0];
        MapMarker mp = markers.get(markerId);

        if(mp == null)
            return true;

        showMarkerBalloon(mp);

        // Returning true consumes the click, so the map skips its default marker click handling.
        return true;
    }

    @Override
    protected final GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter()
        {
            // Cached across calls: the first call inflates it, and later calls rebind the score
            // text and the third snippet field into the same view.
            View infoView;

            @Override
            public final View getInfoWindow(Marker marker) {
                try {
                    // Anchors the window at the bottom centre of the marker image.
                    marker.setInfoWindowAnchor(0.5f, 1f);
                    // Snippet format: id,score text,color
                    String[] keys = marker.getSnippet().split(",");
                    int score = TextUtils2.toIntOrMinusOne(keys[2]);
                    if(infoView == null)
                        infoView = MarkerBalloonFactory.inflateMarkerViewScaled(score, keys[1], getContext(), null, R.layout.marker_big_layout, 0f);
                    else
                        infoView = MarkerBalloonFactory.bindMarkerView(score, keys[1], null, infoView, 0f);

                    return infoView;
                } catch (Exception e) {
                    // Any split, parse or bind failure returns null, which makes the map fall back
                    // to getInfoContents and, since that is also null, its default window.
                    return null;
                }
            }

            @Override
            public final View getInfoContents(Marker marker) {
                return null;
            }

        };
    }

    @Override
    public final void onMapStateChanged(boolean zoomedOut, boolean moved, boolean zoomChanged, boolean drag) {
        // Every state change reloads, whatever the flags say.
        loadDataAsync();
    }


    @Override
    public final void onMapCenterChanged(org.mapsforge.geo.GeoPoint mapCenter) {
        loadDataAsync();
    }

    @Override
    protected final Object[] loadInBackground() {
        // A null result is ignored by onDataLoaded.
        if(isActivityGone())
            return null;

        try
        {
            // A fresh lookup is built for each requery so it holds only rows from the current
            // view.
            HashMap<String, MapMarker> loaded = new HashMap<>();

            ArrayList<MarkerOptions> items = new ArrayList<>();

            Context context = getContext();
            // Queries rows inside the wrapper's mapDef box; try-with-resources closes the cursor
            // even if a row fails.
            try(Cursor c = SafetyScoreQueries.queryScoresInArea(((GoogleMtripMap)map).mapDef, SuggestionDao.getInstance(getContext())))
            {
                // Rewinds to before the first row, so the loop's first moveToNext lands on row 0.
                if(c != null)
                    c.moveToPosition(-1);
                Typeface typeface = Typefaces.defaultFont();
                while (c !=  null && c.moveToNext())
                {
                    double lat = CursorReader.readDouble(c, "ZSS_ZLATITUDE");
                    double lon = CursorReader.readDouble(c, "ZSS_ZLONGITUDE");

                    // A row whose coordinates fail the validator gets neither a marker nor a
                    // lookup entry.
                    if(!CoordinateValidator.isValidCoordinate(lat, lon))
                        continue;

                    int scoreValue = DatabaseAccess.getIntColumn(c, "ZSS_ZSCORE");
                    String id = DatabaseAccess.getString(c, BaseColumns._ID);
                    String district = DatabaseAccess.getString(c, "ZSS_ZDISTRICT");
                    BitmapDescriptor drawable;
                    // Rows whose district equals "Overall" in any letter case get the big typed
                    // marker, all other rows the smaller one; both are coloured by scoreToColor
                    // and labelled with the formatted score.
                    if("Overall".equalsIgnoreCase(district))
                    {
                        Bitmap bitmap = toBitmap(MarkerBalloonFactory.createTypedBigMarkerDrawable(MarkerBalloonFactory.scoreToColor(scoreValue),
                                ViewUtils.formatNumber(scoreValue, context), typeface, context));
                        drawable = BitmapDescriptorFactory.fromBitmap(bitmap);
                    } else {
                        Bitmap bitmap = toBitmap(MarkerBalloonFactory.createMarkerDrawable(MarkerBalloonFactory.scoreToColor(scoreValue),
                                ViewUtils.formatNumber(scoreValue, context), typeface, context));
                        drawable = BitmapDescriptorFactory.fromBitmap(bitmap);
                    }

                    // Snippet format: id,score text,color
                    MarkerOptions mo = new MarkerOptions()
                            .position(new LatLng(lat, lon))
                            .icon(drawable)
                            .snippet(new StringBuilder().append(id)
                                    .append(",").append(ViewUtils.formatNumber(scoreValue, context))
                                    .append(",").append(MarkerBalloonFactory.scoreToColor(scoreValue)).toString());

                    items.add(mo);

                    // The lookup key is the same id that opens the snippet, which is how tap
                    // handlers find this entry.
                    loaded.put(id, createMarker(c, id, lat, lon, context));
                }
            }
            catch (Exception e)
            {
                // A failure partway through the cursor is logged, and the rows read before it are
                // still returned.
                ExceptionReporter.logException(e, false);
            }
            // Returned even after a query failure, in which case both collections may be empty.
            return new Object[]{items, loaded};
        }
        catch (Exception e)
        {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    @Override
    protected final void onDataLoaded(Object[] data) {
        if(isActivityGone())
            return;

        if(data == null)
            return;

        try {
            // data[0] is the MarkerOptions list built by loadInBackground, data[1] its lookup.
            markers = (HashMap<String, MapMarker>) data[1];
            ArrayList<MarkerOptions> items = (ArrayList<MarkerOptions>) data[0];
            MarkerBoundsHelper.addMarkers(items, ((GoogleMtripMap) map));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    protected final void onLoadStarted() {
        // GoogleMap.clear removes every marker, so each reload starts from an empty map.
        if(map != null)
            ((GoogleMtripMap)map).map.clear();
    }

    @Override
    public final void initLocationListener() {
        // Runs the follow-up step one second later.
        final android.os.Handler handler = new android.os.Handler();
        // The Handler is bound to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        handler.postDelayed(new ReloadRunnable(this), 1000);
    }

    /**
     * Builds the balloon model from the cursor's current row: id comes from ROW_ID, title is the
     * _ID string, code and count both come from the score column, subtitle and detail come from
     * the balloon and composite title columns, and priority comes from the composite score.
     */
    public static MapMarker createMarker(Cursor c, String id, double lat, double lon, Context ctx) {
        MapMarker out = new MapMarker(lat, lon);
        out.id = DatabaseAccess.getIntColumn(c, "ROW_ID");
        out.title = id;
        out.code = CursorReader.readText(c, "ZSS_ZSCORE");
        out.count = DatabaseAccess.getIntColumn(c, "ZSS_ZSCORE");
        out.subtitle = CursorReader.readText(c, "ZBALOON_DATA");
        out.detail  = CursorReader.readText(c, "ZSS_COMPOSITE_TITLE");
        String province  = CursorReader.readText(c, "ZSS_ZPROVINCE");
        String city  = CursorReader.readText(c, "ZSS_ZCITY");
        String country = CursorReader.readText(c, "ZSS_ZCOUNTRY");

        // A city equal to the province, ignoring case, blanks the province; e.g. city "Oslo",
        // province "Oslo", country "Norway" leaves only "Norway" for an Overall row.
        if(!TextUtils2.isBlank(city) && city.equalsIgnoreCase(province))
            province = "";

        String district = CursorReader.readText(c, "ZSS_ZDISTRICT");
        // For Overall rows iconName is "province, country" or whichever of the two is present;
        // when both are blank, iconName is left unset.
        if("Overall".equalsIgnoreCase(district))
        {
            if(!TextUtils2.isBlank(province) && !TextUtils2.isBlank(country))
                out.iconName = province + ", " + country;
            else if(!TextUtils2.isBlank(province))
                out.iconName = province;
            else if(!TextUtils2.isBlank(country))
                out.iconName = country ;
        }
        else
        {
            String loc = "";
            // For other rows the city is prefixed when present, but only if a province or country
            // exists; a city alone yields an empty loc and no iconName.
            if(!TextUtils2.isBlank(province) && !TextUtils2.isBlank(country))
                loc = (TextUtils2.isBlank(city) ? "" : city + ", ") + province + ", " + country;
            else if(!TextUtils2.isBlank(province))
                loc = (TextUtils2.isBlank(city) ? "" : city + ", ") + province;
            else if(!TextUtils2.isBlank(country))
                loc = (TextUtils2.isBlank(city) ? "" : city + ", ") + country;
            if(!TextUtils2.isBlank(loc))
                out.iconName = ctx.getString(R.string.Neighborhood_in_STRING, loc);
        }
        out.priority = CursorReader.readInt(c, "ZSS_ZCOMPOSITESCORE");

        return out;
    }

}
