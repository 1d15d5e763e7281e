/*
 * Shows a full-screen dialog where the user pans a map to a point, can set a reminder time, and
 * saves that point as a ship stop location. onViewCreated wires the views, then starts two
 * background tasks: one reads the next departure time to seed the reminder time, and the other
 * picks which map fragment class to add under the tag CURRENT_FRAGMENT_MAP. Once the map is ready
 * a location request follows, and its result centers the map. The validate button's waiting task
 * checks the map center, the reminder time, location permission and GPS, saves off the main
 * thread, then schedules or cancels the route alarm and dismisses.
 */
package com.velbevik.view.fragment.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.location2.LocationCache;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.WaitingGPSMediumWhiteFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.velbevik.view.fragment.map.balloon.LocateMapFragment;
import com.velbevik.view.fragment.map.google.LocateOnMapFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.velbevik.view.travel.locationdialog.LocationDialog;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import org.mapsforge.geo.GeoPoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CruiseRouteMapDialog extends MapLocationFragment implements TimePickerFragment.TimeSetListener, BaseMapFragment.MapReadyListener {
    private TextView reminderTimeView;
    private DateFormat timeFormat;
    TextView departureTimeView;
    /**
     * Package-private so ReminderClickListener can read its state.
     */
    SwitchButton reminderSwitch;
    /**
     * Reminder time in epoch milliseconds. Values below 1 count as unset in isReady.
     * Package-private because TimePickerClickListener reads it.
     */
    long savedTime;
    private View coordinatorLayout;
    private TextView validateButton;
    private WaitingButton validateWaitingButton;

    /**
     * Lat and lng go into the arguments that onGpsLocation reads to center the map. A reminderTime
     * above 0 marks the reminder as already set and turns the switch on. Any other value leaves
     * the switch off and uses a computed default time.
     */
    public static void showRouteMap(double lat, double lng, long reminderTime, FragmentManager fm) {
        DialogHelper.presentFragment(fm, CruiseRouteMapDialog.class.toString());
        CruiseRouteMapDialog fragment = new CruiseRouteMapDialog();
        fragment.setStyle(
                0, R.style.Theme_Mtrip_Dialog_FullScreen
        );
        // center the map on that point at start
        Bundle arguments = new Bundle();
        arguments.putDouble("center_latitude_key", lat);
        arguments.putDouble("center_longitude_key", lng);
        arguments.putLong("key.SAVE_TIME", reminderTime);
        fragment.setArguments(arguments);
        fragment.show(fm, CruiseRouteMapDialog.class.toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cruise_route_map_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        view.findViewById(R.id.backBtn).setOnClickListener(new CloseClickListener(this));
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        // Reuses a GPS waiting fragment already restored under the same tag, so a recreated view
        // shows that one instead of stacking a second.
        Fragment elem = fm.findFragmentByTag(WaitingGPSMediumWhiteFragment.class.toString());
        if (elem == null) {
            elem = new WaitingGPSMediumWhiteFragment();
        }
        if (!elem.isAdded()) { // not yet added by Android
            tr.add(R.id.gps_fragment_container, elem, WaitingGPSMediumWhiteFragment.class.toString());
        } else {
            tr.show(elem);
        }
        tr.commit();
        reminderSwitch = view.findViewById(R.id.sendReminderSB);
        reminderSwitch.setOnClickListener(new ReminderClickListener(this));
        validateButton = (TextView) view.findViewById(R.id.validateBtn);
        validateButton.setEnabled(true);
        validateWaitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
        validateWaitingButton.setAutoEndLoading(false);
        validateWaitingButton.setWaitingTask(new WaitingButton.WaitingTask<Object>() {
            // Center captured by isReady and reused by the save step and by onResult, so the saved
            // point and the alarm point are the same.
            private GeoPoint point;

            @Override
            public boolean isReady() {
                // Checks run in order and the first failure returns false. A map center must
                // exist, and an enabled reminder needs a time in the future. Location permission
                // and GPS are checked last.
                AbstractMapFragment map = (AbstractMapFragment) getChildFragmentManager().findFragmentByTag(
                        "CURRENT_FRAGMENT_MAP");
                point = map != null ? map.getCenterPoint() : null;
                if (point == null) {
                    return false;
                }
                if (reminderSwitch.isChecked() && (savedTime < 1 ||
                        new Date(savedTime).before(Calendar.getInstance().getTime()))) {
                    Snackbar.make(coordinatorLayout,
                            getString(R.string.Please_specify_a_time_in_the_future),
                            Snackbar.LENGTH_SHORT
                    ).show();
                    return false;
                }
                // request permission
                int requirement = PermissionUtils.requestLocationPermission(CruiseRouteMapDialog.this);
                // Only a requirement other than 1140 and 1148 reaches the GPS check, and 1149
                // shows the denied dialog instead. The task proceeds only when handleGpsDisabled
                // returns false; every other path returns false. onRequestPermissionsResult and
                // onActivityResult call startWaiting again for codes 304 and 703.
                if (requirement != 1140 && requirement != 1148) {
                    if (requirement == 1149) {
                        PermissionRationaleDialogs.showLocationDeniedDialog(
                                304,
                                getChildFragmentManager(), getContext()
                        );
                        return false;
                    }
                    if (!LocationUtils.handleGpsDisabled(
                            304, true, CruiseRouteMapDialog.this
                    )) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Object doInBackground() {
                return doInBackgroundSave();
            }

            @Override
            public boolean onResult(Object o) {
                // Expects the two-slot array built by doInBackgroundSave: a success flag and an
                // alarm id. Both of that method's returns put -1 in the id slot.
                Object[] arrays = (Object[])o;
                if (!isActivityGone() &&
                        arrays != null &&
                        arrays.length == 2) {
                    if (TextUtils2.toBoolean(arrays[0])) {
                        // On success the switch state picks the alarm action: checked schedules at
                        // savedTime for the saved point, unchecked cancels. The dialog closes only
                        // after a successful save; a failure keeps it open with a message.
                        if (reminderSwitch.isChecked()) {
                            CruiseReceiver.scheduleRouteAlarm(
                                    TextUtils2.toIntOrMinusOne(arrays[1]),
                                    savedTime,
                                    point,
                                    getActivity()
                            );
                        } else {
                            CruiseReceiver.cancelRouteAlarm(
                                    TextUtils2.toIntOrMinusOne(arrays[1]),
                                    getContext()
                            );
                        }
                        dismiss();
                    } else {
                        Snackbar.make(
                            coordinatorLayout,
                            getString(R.string.An_error_has_occured__please_try_later),
                            Snackbar.LENGTH_SHORT
                        ).show();
                    }
                }
                return false;
            }

            @Override
            public void onPreExecute() {

            }

            private Object[] doInBackgroundSave() {
                getClass().getName();
                try {
                    SuggestionDao suggestionDao = SuggestionDao.getInstance(getContext());
                    // Any exception is logged and turned into the same two-slot shape with a false
                    // flag, so onResult shows the error message instead of dismissing.
                    Object[] result = new Object[2];
                    result[0] = VoyageQueries.updateShipStopLocation(point, suggestionDao);
                    MapManager.isOffline();
                    result[1] = -1;
                    return result;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return new Object[]{
                        Boolean.FALSE,
                        -1
                };
            }
        });
        departureTimeView = (TextView) view.findViewById(R.id.shipDepTimeTv);
        reminderTimeView = (TextView) view.findViewById(R.id.reminderTimeTV);
        reminderTimeView.setOnClickListener(new TimePickerClickListener(this));
        TextView disclamerTV = (TextView) view.findViewById(R.id.disclamerTV);
        disclamerTV.setText(CommonUtils.fromHtmlWithTabs(
                HtmlHelper.underline(getString(R.string.Disclaimer_tow_points_)), false, null
        ));
        AsyncRunner.runInBackground(new BackgroundTask<String>() {
            @Override
            public String compute() throws Exception {
                String timeTxt = TripDataHelper.findNextDestinationStart(SuggestionDao.getInstance(getContext()));
                // Blank departure text is turned into null so onResult takes the hide branch.
                if (!TextUtils2.isBlank(timeTxt)) {
                    return timeTxt;
                }
                return null;
            }

            @Override
            public void onResult(String departureTime) {
                super.onResult(departureTime);
                if (!isActivityGone()) {
                    Calendar setTime = Calendar.getInstance();
                    boolean isAm = false;
                    if (TextUtils2.isBlank(departureTime)) { // hide the textview contining the departure time
                        departureTimeView.setVisibility(View.GONE);
                    } else {
                        try {
                            // Spaces are stripped and the text lowercased before parsing with
                            // h:mma; for example "7:30 PM" becomes "7:30pm". The parsed value
                            // carries no date of its own, so only hour and minute are copied onto
                            // today's date.
                            SimpleDateFormat shipDateFormat = new SimpleDateFormat("h:mma", ImageUrls.locale);
                            setTime.setTimeInMillis(shipDateFormat.parse(
                                    departureTime.replace(" ", "").trim().toLowerCase()).getTime());
                            int hour = setTime.get(Calendar.HOUR_OF_DAY);
                            int minute = setTime.get(Calendar.MINUTE);
                            setTime = Calendar.getInstance();
                            setTime.set(Calendar.HOUR_OF_DAY, hour);
                            setTime.set(Calendar.MINUTE, minute);
                            // isAm only records that the parse succeeded. It makes the default
                            // reminder fall before the departure rather than after now.
                            isAm = true;
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                            setTime = Calendar.getInstance();
                        }
                        departureTimeView.setText(String.format("%s %s",
                                getString(R.string.Scheduled_ship_departure_time_tow_points__STRING),
                                departureTime
                        ));
                    }
                    // A saved reminder above 0 wins and turns the switch on. Otherwise the default
                    // is one hour before the parsed departure, or one hour from now when the text
                    // is blank or can't be parsed. For example, a departure of 7:30pm with no
                    // saved time gives an 18:30 reminder today with the switch off.
                    long time = getArguments().getLong("key.SAVE_TIME");
                    if (time > 0) {
                        reminderSwitch.setChecked(true);
                        savedTime = time;
                    } else {
                        reminderSwitch.setChecked(false);
                        setTime.add(Calendar.HOUR_OF_DAY, isAm ? -1 : +1);
                        savedTime = setTime.getTimeInMillis();
                    }
                    updateTimeLabel(savedTime);
                }
            }
        });
        // Runs alongside the departure-time task. That task only touches the time views and this
        // one only the child map fragment, so their finishing order does not matter.
        AsyncRunner.runInBackground(new BackgroundTask<Boolean>() {
            @Override
            public Boolean compute() throws Exception {
                return checkCruiseAvailability();
            }

            // Returns false only when a destination is found at the most recent cached location
            // and its offline data is already downloaded. A missing location or destination, or
            // any exception, gives true.
            private Boolean checkCruiseAvailability() {
                try {
                    getContext();
                    MapManager.isDebug();
                    Location recent = LocationCache.getInstance().getRecentLocation();
                    DeepLinkHandler.Destination square = BoundingBox.findDestinationAt(
                            recent.getLatitude(), recent.getLongitude(),
                            SuggestionDao.getInstance(getContext())
                    );
                    if (!TextUtils2.isBlank(square.location)) {
                        if (OfflineManager.buildDownloadState(getContext(), square.location, false, -1, false, false).downloaded) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return true;
            }

            @Override
            public void onResult(Boolean isEnabled) {
                super.onResult(isEnabled);
                // The fragment may have been removed while the check ran, and child transactions
                // need it attached.
                if (!isAdded()) {
                    return;
                }
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction tr = fm.beginTransaction();
                AbstractMapFragment mapFragment = (AbstractMapFragment) fm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
                // True adds LocateOnMapFragment and false adds LocateMapFragment. A fragment
                // already under the tag is kept whatever the result. The dialog's own arguments
                // are passed on so the map sees the same center and time keys.
                if (mapFragment == null) {
                    mapFragment = isEnabled ? new LocateOnMapFragment() : new LocateMapFragment();
                    mapFragment.setArguments(getArguments());
                }
                if (!mapFragment.isAdded()) { // not yet added by Android
                    tr.add(R.id.map_fragment_container, mapFragment, "CURRENT_FRAGMENT_MAP");
                } else {
                    tr.show(mapFragment);
                }
                // State loss is allowed because this result can arrive after the host saved its
                // state, when a plain commit would throw.
                tr.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Depends on timeFormat from onCreate, which runs before onViewCreated can lead to any call
     * here.
     */
    private void updateTimeLabel(long savedTime) {
        reminderTimeView.setText(timeFormat.format(savedTime));
    }

    @Override
    public void onDestroy() {
        // Drops the view references so callbacks arriving later do not keep the destroyed views
        // alive.
        super.onDestroy();
        reminderTimeView = null;
        timeFormat = null;
        departureTimeView = null;
        reminderSwitch = null;
        coordinatorLayout = null;
        validateButton = null;
        validateWaitingButton = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeFormat = LocalDateFormats.timeFormat(getContext());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only one target is notified: the activity if it implements DismissCallback, otherwise
        // the parent fragment.
        if (getActivity() instanceof DismissCallback) {
            ((DismissCallback)getActivity()).onDismissRequested();
        } else if (getParentFragment() instanceof DismissCallback) {
            ((DismissCallback)getParentFragment()).onDismissRequested();
        }
    }

    @Override
    public final void onStateChanged(int state) {
        // Forwards the state to the map fragment, and does nothing before that fragment is added.
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment instanceof AbstractMapFragment) {
            ((AbstractMapFragment) fragment).onStateChanged(state);
        }
    }

    @Override
    public final boolean onTimeChosen(int hour, int minute, int md) {
        // The date stays today and the seconds keep their current value. For example, picking
        // 18:00 at 20:15 gives a time already past; because this also turns the reminder on,
        // isReady then rejects it with the future-time message.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        savedTime = calendar.getTimeInMillis();
        updateTimeLabel(savedTime);
        reminderSwitch.setChecked(true);
        return true;
    }

    /**
     * Uses request code 303, the only code onGpsLocation acts on.
     */
    @Override
    public final void onMapReady() {
        // request our location
        requestLocation(303, true, false, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 703 re-runs validation whatever the result code, leaving isReady to recheck GPS.
        // The null check covers results arriving after onDestroy.
        if (requestCode == 703) {
            if (validateWaitingButton != null) {
                validateWaitingButton.startWaiting(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // 304 is the code isReady passes to the denied dialog and to the GPS helper. When
        // everything is granted, validation restarts without another tap.
        if (code == 304 &&
                PermissionUtils.allGranted(grantResults)) {
            validateWaitingButton.startWaiting(false);
        }
    }

    @Override
    public final void onGpsLocation(int resultCode, Location location) {
        super.onGpsLocation(resultCode, location);
        // The center from the arguments beats the device location. The -500 default is outside any
        // valid latitude or longitude, so missing keys fall through to the location branch. Zoom
        // is 13 in both cases.
        if (resultCode == 303) {
            // center on the point from the arguments, else on our location
            Bundle args = getArguments();
            GeoPoint centerPoint = new GeoPoint(
                    args.getDouble("center_latitude_key", -500),
                    args.getDouble("center_longitude_key", -500)
            );
            // valid lat/lon from the arguments, we set it
            if (centerPoint.isInBounds()) {
                AbstractMapFragment map = (AbstractMapFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
                if (map != null) {
                    map.setLocationAndZoom(centerPoint.asLocation(), (byte) 13);
                }
            } else {
                if (GeoUtils.isValidLocation(location)) {
                    AbstractMapFragment map = (AbstractMapFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
                    if (map != null) {
                        map.setLocationAndZoom(location, (byte) 13);
                    }
                } else {
                    // With neither a point nor a valid location, LocationDialog is shown only the
                    // first time, tracked by the KEY_FIRST_TIME_SHOW setting.
                    AppSettings settings = AppSettings.getInstance(getContext());
                    if (!settings.getBoolean("KEY_FIRST_TIME_SHOW", false)) {
                        settings.putBoolean("KEY_FIRST_TIME_SHOW", true);
                        LocationDialog.showDialog(getActivity().getSupportFragmentManager());
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity or parent fragment to learn when this dialog goes away,
     * whichever way it was closed.
     */
    public interface DismissCallback {
        void onDismissRequested();
    }
}
