/*
 * Lets the user reorder the current trip day from one of two starting points: the day's
 * accommodation or the device location. onViewCreated wires the toggles, the reorder button and
 * the touch listeners, and onActivityCreated checks in the background whether the day has an
 * accommodation, enabling the first toggle only then. A reorder runs orderTask on a new thread.
 * Location requests come back through onLocationFound and onLocationPartial, tagged 306 to order
 * right away or 307 only to pick the location start. orderTrip posts onOrderDone to the UI thread,
 * and onOrderFinished closes the loading dialog, delivers the result and dismisses.
 */
package com.velbevik.view.trip.detail;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.planner.TripScheduler;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.component.DualToggle;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * @brief Enables rearrange of the current trip day
 */
public class SwitchOrderDialog extends DialogHelper{

    /**
     * Toggles menu used for selecting the starting point.
     */
    DualToggle startingToggles;
    /**
     * Latest known location
     */
    protected Location lastLocation;
    /**
     * Task used by {@link SwitchOrderDialog#startOrdering()}
     */
    private Runnable orderTask;
    /**
     * Callback run in the UI thread once the ordering has finished
     */
    final Runnable onOrderDone = new CitySubcity(this);

    public static void open(FragmentManager fm) {
        showLoading(fm);
        //setup fragment
        SwitchOrderDialog f = new SwitchOrderDialog();
        f.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);

        Bundle b = new Bundle();
        b.putInt("facebook-session", 1049);

        f.setArguments(b);
        f.show(fm, SwitchOrderDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.trip_activity_switch_order_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View startingLayout = view.findViewById(R.id.startingInclude);
        startingToggles = new DualToggle((ToggleButton)startingLayout.findViewById(R.id.firstTB),
                                        (ToggleButton)startingLayout.findViewById(R.id.secondTB));

        // When showPois is off, the starting-point choice is hidden entirely and orderTrip can
        // then only use the last location.
        if (MapManager.obtain(getContext()).showPois) {
            startingLayout.setVisibility(View.VISIBLE);
            // A stored value of 0 checks the first toggle; any other value, such as the 1 written
            // after a 307 location answer, leaves it unchecked.
            startingToggles.setFirstChecked(AppSettings.getIntSetting(getContext(), "U_ORDER_STARTING_POINT") == 0);
        } else {
            startingLayout.setVisibility(View.GONE);
            view.findViewById(R.id.startingFromLayout).setVisibility(View.GONE);
        }

        // orderTask must be set before any click, since startOrdering hands it to a new thread.
        orderTask = new OrderRunnable(this);
        view.findViewById(R.id.reOrderBtn).setOnClickListener(new OrderClickListener(this));

        //first is entire day
        startingToggles.setFirstTouchListener(new StartingPointTouchListener(this));

        //second is from my location
        startingToggles.setSecondTouchListener(new SecondPointTouchListener(this));
    }

    final void showProgress() {
        ActivityNavigator.showInfoDialog(
                R.string.Please_wait_while_we_re_order_your_trip_itinerary,
                getString(R.string.Cancel),
                getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary),
                getActivity().getSupportFragmentManager());
    }

    final void startOrdering() {
        // Each call starts a fresh thread, so the ordering work runs off the UI thread.
        Thread recomputeThread = new Thread(orderTask);
        recomputeThread.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                try {
                    // Without showPois the accommodation start is never offered, so the answer is
                    // false without any query.
                    if (!MapManager.obtain(getContext()).showPois) {
                        return false;
                    }
                    final Trip current = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
                    final com.velbevik.poi.Poi accomodation = com.velbevik.poi.Poi.loadVisit(current.dayNumber, current.pk, false, SuggestionDao.getInstance(getContext()));
                    // A day with no accommodation visit yields false, which disables the first
                    // toggle.
                    return accomodation != null;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return false;
                }
            }

            @Override
            public final void onResult(Object result) {
                final Boolean hasAccomodation = (Boolean) result;
                super.onResult(hasAccomodation);
                // startingToggles is null after onDestroy, so a late result must not touch it.
                if (isActivityGone() || hasAccomodation == null  || startingToggles == null) {
                    return;
                }
                startingToggles.firstButton.setEnabled(hasAccomodation);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these lets late callbacks detect a destroyed dialog, as the accommodation check
        // does for startingToggles.
        startingToggles = null;
        lastLocation = null;
        orderTask = null;
    }

    @Override
    public final void onLocationFound(int ref, Location loc) {
        super.onLocationFound(ref, loc);
        if (isActivityGone()) {
            return;
        }
        // The location is stored before dispatch so that orderTrip can use it as the starting
        // point.
        lastLocation = loc;
        try {
            // Ref 306 comes from the reorder click and orders at once. Ref 307 comes from
            // requestStartLocation and only stores 1 as the start and unchecks the first toggle.
            if (ref == 306) {
                startOrdering();
            } else if (ref == 307) {
                AppSettings.setInt(getContext(), "U_ORDER_STARTING_POINT", 1);
                startingToggles.setFirstChecked(false);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void onLocationPartial(int ref, Location loc) {
        super.onLocationPartial(ref, loc);
        // On a partial answer for 306 only the pending message is shown, and ordering does not
        // start.
        if (ref == 306) {
            PermissionRationaleDialogs.showDestinationPendingMessage(getActivity());
        }
        // For 307 the start falls back to the first toggle, stored as 0, so the saved setting
        // matches the toggles.
        if (ref == 307) {
            PermissionRationaleDialogs.showDestinationPendingMessage(getActivity());
            AppSettings.setInt(getContext(), "U_ORDER_STARTING_POINT", 0);
            startingToggles.setFirstChecked(true);
        }
    }

    /**
     * Logs the ordering, closes the loading dialog, delivers the result and dismisses the dialog.
     */
    static void onOrderFinished(final SwitchOrderDialog dialog) {
        // The activity is needed here both for the analytics context and for its fragment manager.
        if (!dialog.isActivityGone()) {
            AnalyticsHelper.logEvent2(dialog.getContext(), "other",
                    new BundleBuilder().put("item_category", "itinerary").put("action", "order").bundle);
            MessageDialog.dismissLoading(dialog.getActivity().getSupportFragmentManager());
            deliverResultFromArguments(dialog);
            dialog.dismiss();
        }
    }

    /**
     * Orders the current trip day starting from the accommodation or from the last known location,
     * then posts {@link SwitchOrderDialog#onOrderDone} to the UI thread.
     */
    static void orderTrip(final SwitchOrderDialog dialog) {
        final Trip current = Trip.getCurrent(SuggestionDao.getInstance(dialog.getContext()));
        // Example: with showPois on, a checked first toggle uses the accommodation, and a checked
        // second toggle with lastLocation still null also falls back to it. With showPois off and
        // no location, no TripScheduler is created, but onOrderDone is still posted.
        if (MapManager.obtain(dialog.getContext()).showPois
                && (dialog.startingToggles.firstButton.isChecked() || dialog.lastLocation == null)) {
            new TripScheduler(dialog.getContext(), current, SuggestionDao.getInstance(dialog.getContext()),
                    Poi.loadVisit(current.dayNumber, current.pk, false, SuggestionDao.getInstance(dialog.getContext())));
        } else if (dialog.lastLocation != null) {
            new TripScheduler(dialog.getContext(), current, SuggestionDao.getInstance(dialog.getContext()),
                    new org.mapsforge.geo.GeoPoint(dialog.lastLocation));
        }
        // runOnUiThread puts the callback on the UI thread, whichever thread calls orderTrip.
        if (dialog.onOrderDone != null && !dialog.isActivityGone()) {
            dialog.getActivity().runOnUiThread(dialog.onOrderDone);
        }
    }

    /**
     * Requests the user location used as the starting point.
     */
    static boolean requestStartLocation(final SwitchOrderDialog dialog) {
        // The answer comes back with ref 307 in onLocationFound or onLocationPartial.
        dialog.requestLocation(307, true, false, true);
        return true;
    }
}
