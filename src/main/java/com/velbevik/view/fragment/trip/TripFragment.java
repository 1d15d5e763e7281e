/*
 * Hosts the trip screen. It adds a TripPagerFragment child once and swaps between the normal and
 * edit top banners. It shows the map icon only when the current trip's hasVisitsInCd is true.
 * Action codes arriving from dialogs through onValueChanged, or from login selection through
 * onSelection, go to three handlers; these check network, login and whether the trip already has a
 * share id before opening a dialog. Trip loads run through AsyncRunner background tasks, and a
 * result is applied only while the activity and view still exist. OK activity results either start
 * a route or refresh the pager.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.velbevik.view.fragment.dialog.ValueChangeListener;
import com.velbevik.view.fragment.share.ShareTripLinkDialog;
import com.velbevik.view.fragment.dialogs.SaveItineraryDialog;
import com.velbevik.view.fragment.journal.JournalDialogFragment;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.trip.detail.ItineraryActionsDialog;
import com.tahiti.R;

import java.util.Calendar;
import java.util.TimeZone;

public class TripFragment extends MtripBaseFragment implements View.OnClickListener, MtripBaseFragment.Host, ValueChangeListener, LoginSelectionFragment.SelectionListener, SaveItineraryDialog.SaveItineraryListener, TripPagerFragment.TripHost {

    /**
     * Set in onViewCreated and cleared in onDestroy. Only onEditModeChanged switches them.
     */
    private View topBannerView, topBannerEditView;

    /**
     * Background results may arrive after onDestroy, so every use checks it for null.
     */
    View mapIconView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK are ignored. Request codes 304 and 645 both start a route from
        // the returned intent toward the stored end POI id.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 304) {
                MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
            } else if (requestCode == 30) {
                // Looked up by the same class-name tag used when the pager was added in
                // onViewCreated.
                Fragment fragmentByTag = getChildFragmentManager().findFragmentByTag(TripPagerFragment.class.toString());
                if (fragmentByTag != null && fragmentByTag instanceof TripPagerFragment) {
                    TripPagerFragment pagerFragment = (TripPagerFragment) fragmentByTag;
                    pagerFragment.refresh();
                }
            } else if (requestCode == 645) {
                MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(getContext()), (BaseMtripActivity) getActivity());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the views lets a late background result see null and skip the update.
        mapIconView = null;
        this.topBannerEditView = null;
        this.topBannerView = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation, the child fragment manager restores the pager itself, so adding it
        // again would stack a second pager.
        if (savedInstanceState == null) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        // This tag must match the lookups in onActivityResult and onClick.
        fragmentTransaction.add(R.id.container_fragment_trip, new TripPagerFragment(), TripPagerFragment.class.toString());

        fragmentTransaction.commit();
        }


        topBannerView = view.findViewById(R.id.topBannerLL);
        topBannerEditView = view.findViewById(R.id.topBannerEditLL);

        view.findViewById(R.id.journalIconTV).setVisibility(View.GONE);
        mapIconView = view.findViewById(R.id.mapIcon1);
        mapIconView.setOnClickListener(this);

        (view.findViewById(R.id.onlineBtn)).setVisibility(View.GONE);
        (view.findViewById(R.id.doneBtn)).setOnClickListener(this);

        // Loads the current trip off the main thread. fetchTrip logs any failure and returns null,
        // and onResult then does nothing.
        class LoadTripForMapUpdate extends BackgroundTask<Trip> {
            @Override
            public Trip compute() throws Exception {
                return fetchTrip();
            }

            @Override
            public void onResult(Trip trip) {
                super.onResult(trip);
                // Skips the update when the activity is gone or the view has been destroyed.
                if (trip != null && !isActivityGone()) {
                    if (null == getView()) return;

                    if (mapIconView != null) {
                        mapIconView.setVisibility(trip.hasVisitsInCd ? View.VISIBLE : View.GONE);
                    }

                }
            }

            private Trip fetchTrip() {
                Trip trip = null;
                try {
                    trip = Trip.fetchCurrent(SuggestionDao.getInstance(getContext()));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return trip;
            }
        }

        getClass().getName();
        AsyncRunner.runInBackground(new LoadTripForMapUpdate());

    }

    @Override
    public final void onValueChanged(int fromId, int value) {
        // Source 90 carries the three action codes. Source 1045 reacts only to 12111112. Any other
        // pair is ignored.
        if (fromId == 90) {
            switch (value) {
                case 12111111:
                    handlePrimaryAction(value);
                    break;
                case 12111112:
                    handleJournalAction(value);
                    break;
                case 12111113:
                    handleSecondaryAction(value);
                    break;
            }
        } else if (fromId == 1045 && value == 12111112) {
            ActivityNavigator.startTripGenius(this);
        }
    }

    /**
     * Stops when showNoInternet() returns false. A logged-in user opens the load-trip screen with
     * the activity's intent. Otherwise login selection opens with the action code as its request
     * code.
     */
    private void handlePrimaryAction(int requestCode) {
        if (!showNoInternet()) return;
        hasNoContext();

        if (AppSettings.hasLoginData(getContext())) {
            ActivityNavigator.openLoadTripWithIntent(getActivity().getIntent(), getActivity());
        } else {
            LoginSelectionDialog.open(54, requestCode, getChildFragmentManager());
        }
    }

    /**
     * Uses the same network gate, but a logged-in user gets the save-itinerary dialog instead.
     */
    private void handleJournalAction(int requestCode) {
        if (!showNoInternet()) return;

        if (AppSettings.hasLoginData(getContext())) {
            SaveItineraryDialog.showDialog(getFragmentManagerOrNull());
        } else {
            LoginSelectionDialog.open(54, requestCode, getChildFragmentManager());
        }
    }

    /**
     * Login is checked before network. A trip with a positive shareId opens the share-link dialog
     * with no network check. Saving or logging in requires network.
     */
    private void handleSecondaryAction(int requestCode) {
        if (AppSettings.hasLoginData(getContext())) {
            Trip localTrip = Trip.fetchCurrent(SuggestionDao.getInstance(getContext()));
            if (localTrip.shareId > 0) { //trip is online
                ShareTripLinkDialog.showDialog(getChildFragmentManager());
            } else {
                if (showNoInternet()) {
                    SaveItineraryDialog.showDialog(getFragmentManagerOrNull());
                }
            }
        } else {
            if (showNoInternet()) {
                LoginSelectionDialog.open(54, requestCode, getChildFragmentManager());
            }
        }
    }

    @Override
    public final boolean isSearchVisible() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.doneBtn:
                // Restores the normal banner and then tells the pager, so both leave edit mode
                // together.
                onEditModeChanged(false);
                TripPagerFragment fragmentByTag = (TripPagerFragment) getChildFragmentManager().findFragmentByTag(TripPagerFragment.class.toString());
                if (fragmentByTag != null) {
                    fragmentByTag.setEditMode(false);
                }
                return;
            case R.id.journalIconTV:
                // Works out the selected day's start time in GMT: the trip start plus dayNumber
                // minus 1 days. Failures are logged and give -1. The journal dialog opens without
                // that value; only a non-null result is needed.
                class LoadSelectedVoyageForJournal extends BackgroundTask<Long> {

                    @Override
                    public Long compute() throws Exception {
                        return computeDayMillis();
                    }

                    @Override
                    public void onResult(Long millis) {
                        if (!isActivityGone() && millis != null) {
                            JournalDialogFragment.open(getChildFragmentManager());
                        }
                    }

                    private Long computeDayMillis() {
                        long timeInMillis = -1;
                        try {
                            Calendar startDay = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                            Trip trip = Trip.loadCurrent(SuggestionDao.getInstance(getContext()), false);
                            startDay.setTimeInMillis(trip.getStartDay());

                            // Day 1 keeps the start day. Day 3 adds two days.
                            if (trip.dayNumber >= 2) {
                                startDay.add(Calendar.DAY_OF_MONTH, trip.dayNumber - 1);
                            }
                            timeInMillis = startDay.getTimeInMillis();
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }

                        return timeInMillis;
                    }
                }
                LoadSelectedVoyageForJournal loadSelectedVoyageForJournal = new LoadSelectedVoyageForJournal();
                AsyncRunner.runInBackground(loadSelectedVoyageForJournal);
                break;
            // The map button and the map icon open the same trip map activity.
            case R.id.mapBtn:
            case R.id.mapIcon1:
                ActivityNavigator.startActivityClass(TripMapActivity.class, true, getActivity());
                break;
            case R.id.onlineBtn:
                ItineraryActionsDialog.show(getChildFragmentManager());
                break;
        }
    }

    @Override
    public final void onItinerarySaved() {
        ShareTripLinkDialog.showDialog(getChildFragmentManager());
    }

    @Override
    public final void onSelection(int requestCode, int resultCode) {
        switch (resultCode) {
            case 12111111:
                handlePrimaryAction(resultCode);
                break;
            case 12111112:
                handleJournalAction(resultCode);
                break;
            case 12111113:
                handleSecondaryAction(resultCode);
                break;
        }
    }

    @Override
    public final void onEditModeChanged(boolean isEditMode) {
        // Only one banner is visible at a time: edit mode shows the edit banner and hides the
        // normal one.
        if (isEditMode) {
            topBannerView.setVisibility(View.GONE);
            topBannerEditView.setVisibility(View.VISIBLE);
        } else {
            topBannerView.setVisibility(View.VISIBLE);
            topBannerEditView.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean handleBackPressed() {
        return false;
    }

    @Override
    public final void onTripChanged() {
        // Reloads the trip with loadCurrent(..., false) after a change and reapplies the map-icon
        // visibility, under the same activity and view checks as at creation.
        class LoadTripForMapIconUpdate extends BackgroundTask<Trip> {
            @Override
            public Trip compute() throws Exception {
                return Trip.loadCurrent(SuggestionDao.getInstance(getContext()), false);
            }

            @Override
            public void onResult(Trip trip) {
                if (trip != null && !isActivityGone()) {
                    if (null == getView()) return;

                    if (mapIconView != null) {
                        mapIconView.setVisibility(trip.hasVisitsInCd ? View.VISIBLE : View.GONE);
                    }

                }
            }
        }

        LoadTripForMapIconUpdate loadTripForMapUpdate = new LoadTripForMapIconUpdate();
        AsyncRunner.runInBackground(loadTripForMapUpdate);
    }
}
