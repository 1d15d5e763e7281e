/*
 * Draws risk areas as circles on a map from a JSON string passed in the risk-data argument, and
 * frames the camera around them. Map readiness arrives through RiskAlertMapReadyCallback, which
 * finishes loading and calls initLocationListener. That method schedules RiskAlertRefreshTask one
 * second later to start loadDataAsync. loadInBackground parses the geoCircles array into
 * CircleOptions, onLoadStarted clears the map, and onDataLoaded adds the circles and fits the
 * camera. Map state changes and item taps reload the same argument data.
 */
package com.velbevik.view.fragment.map.google;

import android.graphics.Color;
import android.os.Handler;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.geo.GeoPoint;

import java.util.ArrayList;

public class RiskAlertFragment extends AbstractGoogleMapFragment {
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google_risk_alert;
    }

    @Override
    public final String getLogTag() {
        return "Map-Risk-Alert";
    }

    @Override
    public final boolean prepareData() {
        return true;
    }

    @Override
    protected final void registerMapListener() {
        ((GoogleMtripMap) map).loadMap(new RiskAlertMapReadyCallback(this));
    }

    /**
     * Builds a one-element JSON array holding one point with rkm set to 1. For example, (48.85,
     * 2.35) gives [{"lat":48.85,"lng":2.35,"rkm":1}].
     */
    public static JSONArray buildRiskParams(final double lat, final double lng) throws JSONException {
        JSONArray ao = new JSONArray();
        JSONObject ol = new JSONObject();
        ol.put("lat", lat);
        ol.put("lng", lng);
        ol.put("rkm", 1);
        ao.put(ol);

        return ao;
    }

    /**
     * Builds the circles of the risk data passed in the arguments, skipping invalid coordinates.
     */
    @Override
    protected final Object[] loadInBackground() {
        // Null here means nothing is drawn for a fragment whose activity is gone.
        if (isActivityGone()) {
            return null;
        }

        try {
            ArrayList<CircleOptions> circles = new ArrayList<>();

            // Failures inside this block are logged, but the circles collected so far are still
            // returned, possibly as an empty list.
            try {
                String data = getArguments().getString("risk-data");
                // Blank or missing risk data gives null, which onDataLoaded treats as nothing to
                // draw.
                if (TextUtils2.isBlank(data)) {
                    return null;
                }

                // A stroke of 1 is converted by CommonUtils.toPixels using the display metrics, so
                // it scales with screen density.
                final float sw = CommonUtils.toPixels(1, getResources().getDisplayMetrics());
                JSONObject apiRisk = new JSONObject(data);
                JSONArray ao = apiRisk.optJSONArray("geoCircles");

                // Checking ao != null in the loop condition makes a missing geoCircles array
                // produce an empty list.
                for (int i = 0; ao != null && i < ao.length(); i++) {
                    final JSONObject ol = ao.optJSONObject(i);

                    // A missing lat or lng reads as NaN and is passed to the coordinate check.
                    double lat = ol.optDouble("lat");
                    double lng = ol.optDouble("lng");

                    if (!CoordinateValidator.isValidCoordinate(lat, lng)) {
                        continue;
                    }

                    // rkm is in kilometers and the circle radius is in meters, so rkm 1.5 becomes
                    // a 1500 m radius. The fill uses alpha 50 of 255, a light translucent blue.
                    double rkm = ol.optDouble("rkm");
                    final CircleOptions circle = new CircleOptions().center(new LatLng(lat, lng)).strokeWidth(sw)
                            .radius(rkm * 1000).strokeColor(Color.BLUE).fillColor(Color.argb(50, 0, 0, 255));
                    circles.add(circle);
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }

            return new Object[]{circles};
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    @Override
    protected final void onDataLoaded(Object[] loadedData) {
        if (isActivityGone()) {
            return;
        }

        if (loadedData != null) {
            try {
                // Index 0 holds the list placed there by loadInBackground.
                ArrayList<CircleOptions> circles = (ArrayList<CircleOptions>) loadedData[0];
                GoogleMtripMap gmap = (GoogleMtripMap) map;

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (circles != null && !circles.isEmpty()) {
                    for (CircleOptions circle : circles) {
                        gmap.map.addCircle(circle);
                        LatLng c = circle.getCenter();
                        // The radius is in meters, which is the distance unit
                        // SphericalUtil.computeOffset expects.
                        double r = circle.getRadius();
                        // include the edge of the circle in all four directions
                        builder.include(SphericalUtil.computeOffset(c, r, 0))
                                .include(SphericalUtil.computeOffset(c, r, 90))
                                .include(SphericalUtil.computeOffset(c, r, 180))
                                .include(SphericalUtil.computeOffset(c, r, 270));
                    }
                }

                if (circles != null && !circles.isEmpty()) {
                    // Tells MarkerBoundsHelper whether exactly one circle was drawn, and passes
                    // the value 12 along with the bounds.
                    MarkerBoundsHelper.moveCamera(circles.size() == 1, builder, 12, gmap);
                }
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
    }

    @Override
    protected final boolean useClustering() {
        return false;
    }

    @Override
    protected final void onLoadStarted() {
        // Clears every overlay before a reload, so repeated loads do not stack duplicate circles.
        if (map != null) {
            ((GoogleMtripMap) map).map.clear();
        }
    }

    @Override
    public final void initLocationListener() {

        // The first load starts one second after the map becomes ready.
        int DELAY_MILLIS = 1000;
        // A no-argument Handler binds to the calling thread's looper, so the task runs on that
        // thread.
        Handler handler = new Handler();
        Runnable r = new RiskAlertRefreshTask(RiskAlertFragment.this);
        handler.postDelayed(r, DELAY_MILLIS);

    }

    @Override
    public final void onMapStateChanged(boolean isScroll, boolean isResume,
                                  boolean isRefreshTask, boolean isForceRefresh) {
        // Any map state change reloads the full argument data, which does not depend on the
        // visible area.
        loadDataAsync();
    }

    @Override
    public final void onItemTap(GeoPoint geoPoint) {
        loadDataAsync();
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean isScroll, boolean isResume, boolean isRefreshTask, boolean hideProgress) {
        return null;
    }
}
