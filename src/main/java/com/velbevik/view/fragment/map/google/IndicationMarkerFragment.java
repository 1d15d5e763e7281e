/*
 * Shows one marker at a position passed in the fragment arguments and centers the camera on it,
 * with no data loading of its own. initLocation zooms to level 17 on the center_latitude_key and
 * center_longitude_key pair, and onStateChanged re-centers on the same pair at level 14. When
 * show_indication_marker is set, initLocationListener adds a balloon marker there. All three
 * methods read the same arguments bundle and use -500 as the default for a missing coordinate. The
 * load hooks return empty results and createRedrawTask returns null.
 */
package com.velbevik.view.fragment.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.osm.views.overlays.MarkerBalloonFactory;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.fragment.map.AbstractMapFragment.MapLoadTask;
import com.tahiti.R;

public class IndicationMarkerFragment extends AbstractGoogleMapFragment {

    @Override
    public final int getLayoutId() {
        return R.layout.map_view_google;
    }

    @Override
    public final String getLogTag() {
        return "Map-G-Locate-Position";
    }

    @Override
    public final boolean prepareData() {
        // Always reports success, because every value is read from the arguments later.
        return true;
    }

    @Override
    public final void initLocation() {
        Bundle b = getArguments();
        // Without arguments there is no position, so the camera is left where it is.
        if (b == null) {
            return;
        }

        // -500 is outside the valid range of both latitude (±90) and longitude (±180), so it
        // stands for a coordinate that was not supplied.
        double latitude = b.getDouble("center_latitude_key", -500);
        double longitude = b.getDouble("center_longitude_key", -500);

        // Set current position
        if (latitude == -500 || longitude == -500) {
            return; // no location was passed
        } else {
            // Zoom 17 here against 14 in onStateChanged, so a later state change pulls the view
            // back out around the same point.
            final LatLng loc = new LatLng(latitude, longitude);
            ((GoogleMtripMap) map).moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 17));
        }
    }

    @Override
    public final void initLocationListener() {
        // Any failure while building the icon or adding the marker is logged and swallowed, so the
        // map still shows without the marker.
        try {
            final Bundle b = getArguments();
            if (b == null) {
                return;
            }

            if (b.getBoolean("show_indication_marker")) {
                final BitmapDescriptor icon;
                Context ctx = getContext();
                // The glyph comes from TripHelper.getTransportIconGlyph only when the
                // NETWORK_3G_PING_SPEED_ID2 flag is true and NETWORK_3G_PING_SPEED_ID holds
                // non-blank text. Otherwise the fixed glyph "6" is used; both branches use
                // starColor and the app font.
                if (b.getBoolean("NETWORK_3G_PING_SPEED_ID2")
                        && !TextUtils2.isBlank(b.getString("NETWORK_3G_PING_SPEED_ID"))) {
                    Bitmap bmp = toBitmap(MarkerBalloonFactory.createTypedBigMarkerDrawable(
                            ContextCompat.getColor(ctx, R.color.starColor),
                            TripHelper.getTransportIconGlyph(b.getString("NETWORK_3G_PING_SPEED_ID")),
                            Typefaces.getMtripFont(ctx), ctx));
                    icon = BitmapDescriptorFactory.fromBitmap(bmp);
                } else {
                    Bitmap bmp = toBitmap(MarkerBalloonFactory.createTypedBigMarkerDrawable(
                            ContextCompat.getColor(ctx, R.color.starColor),
                            "6", Typefaces.getMtripFont(ctx), ctx));
                    icon = BitmapDescriptorFactory.fromBitmap(bmp);
                }

                // The marker sits on the same center pair that initLocation moves the camera to.
                final double latitude = b.getDouble("center_latitude_key", -500);
                final double longitude = b.getDouble("center_longitude_key", -500);

                final MarkerOptions mo = new MarkerOptions();
                final LatLng loc = new LatLng(latitude, longitude);

                String title = TextUtils2.emptyIfNull(b.getString("title_key"));
                mo.position(loc).icon(icon).title(title);

                ((GoogleMtripMap) map).map.addMarker(mo);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void onStateChanged(int state) {
        Bundle b = getArguments();
        // Same guard and sentinel check as initLocation, so a state change without a position
        // leaves the camera alone.
        if (b == null) {
            return;
        }

        double latitude = b.getDouble("center_latitude_key", -500);
        double longitude = b.getDouble("center_longitude_key", -500);

        // Set current position
        if (latitude == -500 || longitude == -500) {
            return; // no location was passed
        } else {
            LatLng loc = new LatLng(latitude, longitude);
            int desiredZoom = 14;
            ((GoogleMtripMap) map).moveCamera(CameraUpdateFactory.newLatLngZoom(loc, desiredZoom));
        }
    }

    @Override
    public final void onLoadFinished() {
        super.onLoadFinished();
    }

    @Override
    protected final Object[] loadInBackground() {
        // no data to load
        return new Object[0];
    }

    @Override
    protected final void onDataLoaded(Object[] loadedData) {
        // do nothing in here
    }

    @Override
    protected final void onLoadStarted() {
        // do nothing in here
    }

    @Override
    public final MapLoadTask createRedrawTask(BoundingBox boundingBox, boolean isScroll, boolean isResume,
                                      boolean isRefreshTask, boolean hideProgress) {
        // There is no per-area content to redraw, so no redraw task is supplied.
        return null;
    }

}
