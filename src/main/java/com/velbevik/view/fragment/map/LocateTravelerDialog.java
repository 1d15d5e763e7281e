/*
 * Shows a full-screen dialog where the user confirms a point on a map and can set a reminder time,
 * then saves that point in the background. showDialog packs a center and an initial time into the
 * arguments. onViewCreated wires the listeners, sets reminderTime, and picks which map fragment to
 * add under the tag CURRENT_FRAGMENT_MAP. The date and time pickers report back through
 * onDateSelected and onTimeChosen. The validation button's task checks the map center, the
 * reminder time, permission and GPS before VoyageQueries stores the point, and then schedules or
 * cancels the alarm through CruiseReceiver.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.location2.LocationCache;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.date.DeepLinkHandler.Destination;
import com.velbevik.view.fragment.WaitingGPSMediumWhiteFragment;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.velbevik.view.fragment.map.balloon.LocateMapFragment;
import com.velbevik.view.fragment.map.google.LocateOnMapFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.mapsforge.geo.GeoPoint;

public class LocateTravelerDialog extends MapLocationFragment implements FragmentCallbacks.ProgressCallback, TimePickerFragment.TimeSetListener, BaseMapFragment.MapReadyListener {

    /**
     * dateFormat holds the time-of-day format and timeFormat holds the month-day format, both
     * built in onCreate. updateTimeLabels therefore shows the hour in the time view and the day in
     * the date view.
     */
    private DateFormat dateFormat, timeFormat;
    /**
     * Reminder instant in epoch milliseconds. The click listeners treat 0 or less as unset and
     * fall back to now. It is package-visible so DateClickListener and TimeClickListener can read
     * it.
     */
    long reminderTime;
    private TextView reminderTimeView, reminderDateView;
    /**
     * Package-visible so ReminderToggleClickListener can read its state. When checked, validation
     * requires a future time and a successful save schedules an alarm.
     */
    SwitchButton sendReminderSwitch;
    private View coordinatorLayout;
    private TextView validateButton;
    private WaitingButton waitingValidationButton;

    /**
     * The arguments carry the center under center_latitude_key and center_longitude_key, and the
     * initial reminder under key.SAVE_TIME_T_TIME. A saveTime of 0 or less leaves the reminder off
     * and defaults it to one hour ahead.
     */
    public static void showDialog(double latitude, double longitude, long saveTime, FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, LocateTravelerDialog.class.toString());
        LocateTravelerDialog dialog = new LocateTravelerDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putDouble("center_latitude_key", latitude);
        args.putDouble("center_longitude_key", longitude);
        args.putLong("key.SAVE_TIME_T_TIME", saveTime);
        dialog.setArguments(args);
        dialog.show(fragmentManager, LocateTravelerDialog.class.toString());
    }

    public LocateTravelerDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.locate_traveler_on_map_dialog,
                container);
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        coordinatorLayout = v.findViewById(R.id.myCoordinatorLayout);

        v.findViewById(R.id.backBtn).setOnClickListener(new TravelerBackListener(this));
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Reuses a WaitingGPSMediumWhiteFragment found by tag, for example after recreation, so
        // the container never gets a second copy.
        Fragment fragment = fm.findFragmentByTag(WaitingGPSMediumWhiteFragment.class
                .toString());

        if (fragment == null) {
            fragment = new WaitingGPSMediumWhiteFragment();
        }
        if (!fragment.isAdded()) {
            transaction.add(R.id.gps_fragment_container, fragment,
                    WaitingGPSMediumWhiteFragment.class.toString());
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        sendReminderSwitch = (SwitchButton) v.findViewById(R.id.sendReminderSB);
        sendReminderSwitch.setOnClickListener(new ReminderToggleClickListener(this));

        validateButton = (TextView) v.findViewById(R.id.validateBtn);
        validateButton.setEnabled(true);
        waitingValidationButton = (WaitingButton) v.findViewById(R.id.waitingValidationBtn);
        waitingValidationButton.setAutoEndLoading(false);
        // isReady gates the work, doInBackground saves the point, and onResult handles the
        // outcome.
        waitingValidationButton.setWaitingTask(new WaitingButton.WaitingTask<Object>() {
            // Map center captured in isReady and reused by buildResult and onResult, so both use
            // the point seen when validation started.
            private GeoPoint center;

            @Override
            public final boolean isReady() {
                AbstractMapFragment hostFragment = (AbstractMapFragment) getChildFragmentManager()
                        .findFragmentByTag("CURRENT_FRAGMENT_MAP");
                center = hostFragment != null ? hostFragment.getCenterPoint() : null;
                if (center != null) {
                    // A reminder that is switched on must be later than now. For example, at 10:00
                    // a reminderTime of 09:30 today shows the snackbar and blocks saving. With the
                    // switch off, the time is not checked.
                    if (sendReminderSwitch.isChecked() && (reminderTime < 1 || new Date(reminderTime).before(Calendar.getInstance().getTime()))) {
                        Snackbar.make(coordinatorLayout,
                                LocateTravelerDialog.this.getString(R.string.Please_specify_a_time_in_the_future)
                                , Snackbar.LENGTH_SHORT).show();
                        return false;
                    } else {
                        // Permission outcomes 1140 and 1148 stop here. Outcome 1149 also shows the
                        // location-denied dialog with request code 304. onRequestPermissionsResult
                        // watches that code to restart the wait once every permission is granted.
                        int permissionResult = PermissionUtils.requestLocationPermission(LocateTravelerDialog.this);
                        if (permissionResult == 1140 || permissionResult == 1148) {
                            return false;
                        } else if (permissionResult == 1149) {
                            PermissionRationaleDialogs.showLocationDeniedDialog(304
                                    , getChildFragmentManager(), getContext());
                            return false;
                        }
                        // Ready only when handleGpsDisabled returns false.
                        return !LocationUtils.handleGpsDisabled(304, true, LocateTravelerDialog.this);
                    }
                } else {
                    return false;
                }
            }

            @Override
            public final void onPreExecute() {

            }

            @Override
            public final Object doInBackground() {
                return buildResult();
            }

            // Returns the save outcome and a trip id, and the id is always -1. Any exception is
            // logged and becomes {false, -1}, so onResult shows the error snackbar.
            private Object[] buildResult() {
                getClass().getName();
                try {
                    SuggestionDao sDao = SuggestionDao.getInstance(getContext());
                    // Stores the center with reminderTime even when the reminder switch is off.
                    boolean success = VoyageQueries.updateShipStopLocationWithExpiry(center, reminderTime, sDao);
                    int tripId = -1;
                    MapManager.isOffline();
                    return new Object[]{success, tripId};

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                }
                return new Object[]{Boolean.FALSE, -1};
            }

            @Override
            public final boolean onResult(Object res) {
                Object[] result = ((Object[]) res);
                if (isActivityGone())
                    return false;
                if (result != null && result.length == 2) {
                    if (TextUtils2.toBoolean(result[0])) {
                        // On success, a checked switch schedules the saved-trip alarm at
                        // reminderTime for the center, and an unchecked one cancels it. The dialog
                        // then closes either way. A failed save keeps the dialog open and shows an
                        // error snackbar.
                        if (sendReminderSwitch.isChecked()) {
                            CruiseReceiver.scheduleSavedTripAlarm(TextUtils2.toIntOrMinusOne(result[1])
                                    , reminderTime, center, getActivity());
                        } else {
                            CruiseReceiver.cancelSavedTripAlarm(TextUtils2.toIntOrMinusOne(result[1]), getContext());
                        }
                        LocateTravelerDialog.this.dismiss();
                    } else {
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, LocateTravelerDialog.this.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                }
                return false;
            }
        });

        reminderDateView = (TextView) v.findViewById(R.id.reminderDateTV);
        reminderDateView.setOnClickListener(new DateClickListener(this));

        reminderTimeView = (TextView) v.findViewById(R.id.reminderTimeTV);
        reminderTimeView.setOnClickListener(new TimeClickListener(this));

        // Example: opened at 14:20 with no saved time, the labels show 15:20 today and the switch
        // stays off. A positive saved time turns the switch on and shows that time instead.
        long beginTime = getArguments().getLong("key.SAVE_TIME_T_TIME");
        if (beginTime > 0) {
            sendReminderSwitch.setChecked(true);
            reminderTime = beginTime;
        } else {
            Calendar cal = Calendar.getInstance();
            sendReminderSwitch.setChecked(false);
            cal.add(Calendar.HOUR_OF_DAY, 1);
            reminderTime = cal.getTimeInMillis();
        }
        updateTimeLabels(reminderTime);

        // Picks the map implementation in the background. compute returns false when offline data
        // for the destination around the last known location has been downloaded, which selects
        // LocateOnMapFragment. A result of true or null selects LocateMapFragment.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final void onResult(Object res) {
                Boolean result = (Boolean) res;
                // The result can arrive after the dialog is detached, when its child fragment
                // manager must not be used.
                if (!isAdded())
                    return;
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                AbstractMapFragment fragment = (AbstractMapFragment) fm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
                if (fragment == null) {
                    if (result != null && !result) {
                        fragment = new LocateOnMapFragment();
                    } else {
                        fragment = new LocateMapFragment();
                    }
                    // The map child receives the dialog's own arguments, including the center
                    // keys.
                    fragment.setArguments(getArguments());
                }
                if (!fragment.isAdded()) {
                    transaction.add(R.id.map_fragment_container, fragment,
                            "CURRENT_FRAGMENT_MAP");
                } else {
                    transaction.show(fragment);
                }
                // State loss is allowed because this commit runs from an asynchronous callback
                // that may come after the host saved its state.
                transaction.commitAllowingStateLoss();
            }

            @Override
            public final Object compute() throws Exception {
                final Context context = getContext();
                MapManager.isDebug();
                SuggestionDao sugDao = SuggestionDao.getInstance(getContext());
                Location lastKnown = LocationCache.getInstance().getRecentLocation();
                Destination destination = BoundingBox.findDestinationAt(lastKnown.getLatitude(), lastKnown.getLongitude(), sugDao);
                // A blank destination location skips the offline check and keeps the true result.
                if (!TextUtils2.isBlank(destination.location)) {
                    if (OfflineManager.buildDownloadState(context, destination.location, false, -1, false, false).downloaded) {
                        return false;
                    }
                }
                return true;
            }
        });

    }

    /**
     * Both formats are built in onCreate, so this must run after onCreate.
     */
    private void updateTimeLabels(long reminderTime) {
        reminderTimeView.setText(dateFormat.format(reminderTime));
        reminderDateView.setText(timeFormat.format(reminderTime));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        reminderTimeView = null;
        reminderDateView = null;
        dateFormat = timeFormat = null;
        sendReminderSwitch = null;
        coordinatorLayout = null;
        validateButton = null;
        waitingValidationButton = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        dateFormat = LocalDateFormats.timeFormat(context);
        timeFormat = LocalDateFormats.monthDayFormat(context);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only one receiver is told. The activity is notified if it implements
        // CruiseRouteMapDialog.DismissCallback; otherwise the parent fragment is, if it does.
        if (getActivity() instanceof CruiseRouteMapDialog.DismissCallback) {
            ((CruiseRouteMapDialog.DismissCallback) getActivity()).onDismissRequested();
        } else if (getParentFragment() instanceof CruiseRouteMapDialog.DismissCallback) {
            ((CruiseRouteMapDialog.DismissCallback) getParentFragment()).onDismissRequested();
        }
    }


    @Override
    public final void onStateChanged(int state) {
        // Forwards state changes only while an AbstractMapFragment is under the map tag.
        Fragment f = this.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (f instanceof AbstractMapFragment) {
            ((AbstractMapFragment) f).onStateChanged(state);
        }
    }

    @Override
    public final void onDateSelected(long date, boolean isFuture) {
        // Example: a reminder at 15:20 on the 3rd and a picked date of the 5th gives 15:20 on the
        // 5th. Seconds and milliseconds come from the picked value. Every pick turns the switch
        // on.
        if (reminderTime > 0) {
            //If there was a previously specified time, we apply it to new date.
            Calendar calen = Calendar.getInstance();
            calen.setTimeInMillis(reminderTime);
            int lastHour = calen.get(Calendar.HOUR_OF_DAY);
            int lastMinute = calen.get(Calendar.MINUTE);
            calen.setTimeInMillis(date);
            calen.set(Calendar.HOUR_OF_DAY, lastHour);
            calen.set(Calendar.MINUTE, lastMinute);
            date = calen.getTimeInMillis();
        }
        reminderTime = date;
        updateTimeLabels(reminderTime);
        sendReminderSwitch.setChecked(true);
    }

    @Override
    public final boolean onTimeChosen(int hour, int minute, int second) {
        // Keeps the reminder's day, or today when unset, and replaces only the hour and minute.
        // The second argument is ignored. Example: a reminder at 15:20 on the 5th and a chosen
        // 08:45 gives 08:45 on the 5th.
        Calendar calen = Calendar.getInstance();
        if (reminderTime > 0) {
            calen.setTimeInMillis(reminderTime);
        }
        calen.set(Calendar.HOUR_OF_DAY, hour);
        calen.set(Calendar.MINUTE, minute);
        reminderTime = calen.getTimeInMillis();
        updateTimeLabels(reminderTime);
        sendReminderSwitch.setChecked(true);
        return true;
    }

    @Override
    public final void onMapReady() {
        // Callback type 303 is the only type onGpsLocation acts on.
        requestLocation(303, true, false, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 703 restarts the validation wait whatever the result code.
        if (requestCode == 703) {
            if (waitingValidationButton != null) {
                waitingValidationButton.startWaiting(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 304) {
            if (PermissionUtils.allGranted(grantResults)) {
                waitingValidationButton.startWaiting(false);
            }
        }
    }

    @Override
    public final void onGpsLocation(int callbackType, Location location) {
        super.onGpsLocation(callbackType, location);
        if (callbackType == 303) {
            final Bundle args = getArguments();
            // Missing keys default to -500, which is outside any latitude or longitude range. An
            // in-bounds center from the arguments wins over the device fix, and the fix is used
            // only when valid. Either one zooms the map child, if present, to level 13.
            GeoPoint center = new GeoPoint(args.getDouble("center_latitude_key", -500)
                    , args.getDouble("center_longitude_key", -500));

            if (center.isInBounds()) {
                AbstractMapFragment fragment = ((AbstractMapFragment) getChildFragmentManager()
                        .findFragmentByTag("CURRENT_FRAGMENT_MAP"));
                if (fragment != null) {
                    fragment.setLocationAndZoom(center.asLocation(), (byte) 13);
                }
            } else if (GeoUtils.isValidLocation(location)) {
                AbstractMapFragment fragment = ((AbstractMapFragment) getChildFragmentManager()
                        .findFragmentByTag("CURRENT_FRAGMENT_MAP"));
                if (fragment != null) {
                    fragment.setLocationAndZoom(location, (byte) 13);
                }
            }
        }
    }
}
