/*
 * Shows a GPS button whose icon, tint and blinking follow a mode code stored in the session under
 * GPS_MODE, and issues the location requests that go with each mode. onCenterClicked cycles the
 * mode and requests data. Results return through the location callbacks, and request code 301
 * switches to continuous updates through locationCallback. Every position passes through
 * handleLocation, which updates the icon and forwards the position to the parent fragment and the
 * activity.
 */
package com.velbevik.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.location2.LocationCache;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.RepeatingTask;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.fragment.map.MapLocationFragment;
import com.tahiti.R;

public class WaitingGPSFragment extends MtripBaseFragment {

    public static int instanceCount = 0;

    private boolean searching = false;
    /**
     * Subclasses returning true make onCenterClicked change the mode without issuing any request.
     */
    protected boolean shouldRetryGps() {
        return false;
    }
    TextView centerIcon;

    private ColorStateList activeTint, defaultTint;

    private TextView labelView;

    /**
     * Each tick swaps the icon: starting from visible=false, the first tick shows the searching
     * icon and the second the idle one. Ticks do nothing once the activity is gone.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        boolean visible = false;

        @Override
        public final void run() {
            if (isActivityGone()) return;
            if (visible) {
                showIdleIcon();
            } else {
                showSearchingIcon();
            }
            visible = !visible;
        }
    });

    /**
     * Each continuous update is cached in LocationCache and handled with the session's mode as its
     * state, not with a request code.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public final void onLocationResult(LocationResult locationResult) {
            if (isActivityGone()) return;
            Location location = locationResult.getLastLocation();
            LocationCache.getInstance().setLocation(location);
            handleLocation(getGpsMode(), location);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup
            container, final Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * @return the layout id. The default implementation inflates GPS icon.
     */
    protected int getLayoutId() {
        // Overriding layouts must still contain centerInUserPosisionIV, which onViewCreated uses
        // without a null check; focusOnMapBtn is optional.
        return R.layout.gps_waiting_navigation_on_map;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();

        // GPS icon - click listeners
        centerIcon = (TextView) view.findViewById(R.id.centerInUserPosisionIV);
        View focusBtn = view.findViewById(R.id.focusOnMapBtn);
        if (focusBtn != null) {
            focusBtn.setVisibility(View.VISIBLE);
            focusBtn.setOnClickListener(new WaitingGPSClickListener(this, context));
        }
        centerIcon.setOnClickListener(new WaitingGPSCenterClickListener(this));
        applyGpsMode(getGpsMode());
        // With a cached recent fix, the icon starts without blinking.
        if (LocationCache.getInstance().getRecentLocation() != null) {
            setBlinking(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 802 is both the default and the one mode that starts no request here; any other stored
        // mode requests code 301 with false as the third argument.
        if (session.getInt("GPS_MODE", 802) != 802) {
            startLocationRequest(false);
        }
    }

    public final void applyGpsMode(int mode) {
        // Only mode 2 gets the active tint. Modes 801, 2 and 800 show the searching icon and leave
        // blinking unchanged; any other mode, such as 802, shows the idle icon and stops blinking.
        setIconColor(mode == 2 ? activeTint : getDefaultTint());
        if (mode == 801 || mode == 2 || mode == 800) {
            showSearchingIcon();
        } else {
            showIdleIcon();
            setBlinking(false);
        }
    }

    final boolean hasLocationAccess() {
        getContext();
        MapManager.isDebug();
        if (checkConnectivity()) {
            return true;
        }
        return false;
    }

    private void startLocationRequest(boolean takeOverSingleActiveGPSRequest) {
        // Request code 301; the third argument is true only when takeover is asked for and
        // hasLocationAccess() is false.
        requestData(301, true, takeOverSingleActiveGPSRequest && !hasLocationAccess());
    }

    private int getGpsMode() {
        return session.getInt("GPS_MODE", 802);
    }

    private void setGpsMode(int mode) {

        // The session is written before applyGpsMode, so later reads of GPS_MODE see the mode the
        // icon shows.
        session.putInt("GPS_MODE", mode);

        applyGpsMode(mode);

    }

    public final void setBlinking(boolean blink) {
        if (blinkTimer == null) return;
        searching = blink;
        if (blink) {
            blinkTimer.start();
        } else  {
            blinkTimer.stop();
        }
    }

    private void setIconColor(ColorStateList tint) {
        if (centerIcon != null && tint != null)
            centerIcon.setTextColor(tint);
    }

    public ColorStateList getDefaultTint() {
        return defaultTint;
    }


    //////////////////////////////////////////////////////////////////////////////
    //                      events handling


    @Override
    public final void onProgress(int requestCode) {
    }

    public final void showSearchingIcon() {
        if (centerIcon == null) return;
        centerIcon.setText("\u00c8");
    }

    public final void showIdleIcon() {
        if (centerIcon == null) return;
        centerIcon.setText("\u00cd");
    }

    @Override
    public final void onLocationCancelled(int requestCode) {
        super.onLocationCancelled(requestCode);
        // A cancelled request is retried at once with code 301 and takeover allowed.
        startLocationRequest(true);
    }

    @Override
    public final void logInfo(int requestCode, String reason, Object value) {
        super.logInfo(requestCode, reason, value);
        if (requestCode == 12445) {
            setGpsMode(802);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 301) {
            startLocationRequest(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultTint = ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_dark_gray_color);
        activeTint = ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_blue_color);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is stopped before being cleared, and location updates are removed before
        // locationCallback is nulled, because removal needs the same callback instance.
        if (blinkTimer != null) blinkTimer.stop();
        blinkTimer = null;
        centerIcon = null;
        defaultTint = activeTint = null;
        labelView = null;
        LocationUtils.removeLocationUpdates(locationCallback, getActivity());
        locationCallback = null;
    }

    @Override
    public final void onLocationDisabled(int requestCode) {
        super.onLocationDisabled(requestCode);
        setGpsMode(802);
    }

    public final void handleLocation(int gpsState, Location geopoint) {

        try {
            if (isActivityGone()) return;
            // Without location access, a position outside the SuggestionDao coverage forces mode
            // 801 into the session.
            if (!hasLocationAccess() && !LocationUtils.isLocationInCoverage(geopoint, SuggestionDao.getInstance(getContext()))) {
                setGpsMode(801);
            }
            // Blinks only while there is no position and the state is 801, 2 or 800. Example:
            // state 2 with a null position blinks, and the same state with a fix stops.
            setBlinking(geopoint == null && (gpsState == 801 || gpsState == 2 || gpsState == 800));
            // The icon follows gpsState, not the session, so it can differ from a mode 801 just
            // written above.
            applyGpsMode(gpsState);
            // A LocationFragment parent, such as LocationSensorFragment, gets quality -1; a
            // MapLocationFragment parent is used only otherwise. The activity is notified
            // regardless.
            if (getParentFragment() instanceof LocationFragment) {
                ((LocationFragment) getParentFragment()).onLocationUpdate(-1, gpsState, geopoint);
            } else if (getParentFragment() instanceof MapLocationFragment) {
                ((MapLocationFragment) getParentFragment()).onGpsLocation(gpsState, geopoint);
            }
            if (getActivity() instanceof BaseLocationActivity) {
                ((BaseLocationActivity) getActivity()).onLocationChanged(-1, gpsState, geopoint);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }


    @Override
    public final void onLocationFound(int requestCode, Location geopoint) {
        super.onLocationFound(requestCode, geopoint);
        // Code 301 starts continuous updates into locationCallback; any other request code is
        // passed to handleLocation as the gps state.
        if (requestCode == 301) {
            LocationUtils.requestLocationWithSettings(false, locationCallback, null, getContext());
        } else {
            handleLocation(requestCode, geopoint);
        }
    }

    @Override
    public final void onLocationPartial(int requestCode, Location geopoint) {
        super.onLocationPartial(requestCode, geopoint);
        // Any partial result sets mode 801; the pending-destination message appears only without
        // location access and for codes 801, 800 or 301.
        setGpsMode(801);
        if (!hasLocationAccess()) {
            if (requestCode == 801 || requestCode == 800 || requestCode == 301) {
                PermissionRationaleDialogs.showDestinationPendingMessage(getActivity());
            }
        }
    }

    static void onFocusOnMapClicked(WaitingGPSFragment fragment, Context context) {
        // Mode 2 drops to 801 without issuing a request; other modes are kept.
        if (fragment.session.getInt("GPS_MODE", 802) == 2) {
            fragment.session.putInt("GPS_MODE", 801);
            fragment.applyGpsMode(801);
        }
        TextView icon = fragment.centerIcon;
        if (icon != null) {
            icon.setTextColor(ContextCompat.getColorStateList(context, R.drawable._txt_icon_dark_gray_color));
        }
        // State 4 goes to the parent listener when there is one, and the early return keeps the
        // activity from also receiving it.
        if (fragment.getParentFragment() instanceof GpsStateListener) {
            ((GpsStateListener) fragment.getParentFragment()).onStateChanged(4);
            return;
        }
        if (fragment.getActivity() instanceof GpsStateListener) {
            ((GpsStateListener) fragment.getActivity()).onStateChanged(4);
        }
    }

    static void onCenterClicked(WaitingGPSFragment fragment) {
        // cycles the mode: 2 -> 802, 801 -> 2, anything else -> 801
        int mode = fragment.session.getInt("GPS_MODE", 802);
        int newMode = 2;
        if (mode != 2) {
            if (mode != 801) {
                newMode = 801;
            }
        } else {
            newMode = 802;
        }
        fragment.session.putInt("GPS_MODE", newMode);
        fragment.applyGpsMode(newMode);
        // Mode 802 requests code 802 and mode 801 requests code 800, each passing true exactly
        // when hasLocationAccess() is false; mode 2 goes through startLocationRequest(true).
        // Example: from 802, a click stores 801 and issues requestData(800, ...).
        if (!fragment.shouldRetryGps()) {
            if (newMode == 802) {
                fragment.requestData(802, true, !fragment.hasLocationAccess());
                return;
            }
            if (newMode == 801) {
                fragment.requestData(800, true, !fragment.hasLocationAccess());
                return;
            }
            fragment.startLocationRequest(true);
        }
    }


    public interface GpsStateListener {

        void onStateChanged(int gpsState);
    }


}
