/*
 * Validates and submits the trip form for the dialog's WaitingButton, creating a trip or updating
 * the main one depending on the fragment's isCreate flag. isReady checks the name, the dates and
 * connectivity. onPreExecute locks the inputs, doInBackground calls the server and mirrors a
 * success locally, and onResult reports success to the first listener found on the parent fragment
 * or the activity. Each step reads the fragment's package-visible form fields, and the finally
 * block in handleResult unlocks the inputs once the result is handled.
 */
package com.velbevik.view.fragment.travel.add;

import android.content.ContentValues;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.ProgressCallbacks;
import com.tahiti.R;
import org.json.JSONObject;

import java.util.Date;

final class SaveTravelTask implements WaitingButton.WaitingTask {

    final TravelCreateFragment fragment;

    SaveTravelTask(TravelCreateFragment c) {
        this.fragment = c;
    }

    /**
     * The cast holds because doInBackground only returns createTravel's HttpResponse or null.
     */
    @Override
    public final boolean onResult(Object result) {
        return handleResult((HttpResponse<String>)result);
    }

    @Override
    public final Object doInBackground() {
        return createTravel();
    }

    @Override
    public final boolean isReady() {
        String name = fragment.travelNameField.getText().toString();
        if (TextUtils2.isBlank(name)) {
            Snackbar snack = Snackbar.make(fragment.coordinatorLayout,fragment.getString(R.string.Please_fill_every_fields),Snackbar.LENGTH_LONG);
            snack.show();
            return false;
        }
        long millis1 = fragment.dateFragment.getArrivalMillis();
        long millis2 = fragment.dateFragment.getDepartureMillis();
        // A value below 2 counts as no arrival chosen. Departure is compared only when above 2, so
        // an unset departure passes: arrival 1000 with departure 500 fails, while departure 0 is
        // never compared.
        if (millis1 < 2) {
            Snackbar snack = Snackbar.make(fragment.coordinatorLayout,fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date),Snackbar.LENGTH_LONG);
            snack.show();
            return false;
        }
        if (millis2 > 2) {
            if (new Date(millis1).after(new Date(millis2))) {
                Snackbar snack = Snackbar.make(fragment.coordinatorLayout,fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date),Snackbar.LENGTH_LONG);
                snack.show();
                return false;
            }
        }
        // The outcome of the activity's connectivity check, given the not-connected message,
        // decides whether the task runs.
        boolean result = ((BaseMtripActivity)fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet);
        return result;
    }

    /**
     * Inputs stay locked until the finally block in handleResult re-enables them.
     */
    @Override
    public final void onPreExecute() {
        // disable fields and buttons
        fragment.dateFragment.setArrowsEnabled(false);
        fragment.travelNameField.setEnabled(false);
    }

    /**
     * Any Throwable is logged and turned into a null result, which handleResult treats as a
     * failure.
     */
    private HttpResponse<String> createTravel() {
        try {
            if (fragment.isCreate) {
                HttpResponse<String> result = Client.createTraveler(fragment.travelNameField.getText().toString(),fragment.dateFragment.getArrivalMillis(),fragment.dateFragment.getDepartureMillis(),fragment.getContext());
                // Only a successful creation is synced into local storage through
                // handleSyncResult.
                if (HttpResponse.isSuccessResponse(result)) {
                    VoyageQueries.handleSyncResult(result,((BaseMtripActivity)fragment.getActivity()));
                }
                return result;
            } else {
                // editing data
                DatabaseAccess db = SuggestionDao.getInstance(fragment.getContext());
                boolean isOffline = MapManager.isOffline();
                HttpResponse<String> result = Client.updateTraveler(fragment.travelNameField.getText().toString(),fragment.dateFragment.getArrivalMillis(),fragment.dateFragment.getDepartureMillis(),fragment.getContext());
                if (HttpResponse.isSuccessResponse(result)) {
                    // reset the main voyage's update markers
                    DatabaseAccess db2 = SuggestionDao.getInstance(fragment.getContext());
                    ContentValues cv = new ContentValues();
                    // On a successful update, both columns of the row flagged as main in ZVOYAGE
                    // are set to -1.
                    cv.put("ZUSERUPDATE",-1);
                    cv.put("ZTIMESTAMP",-1);
                    db2.update("ZVOYAGE","ZVOYAGE.zismain=1",cv);
                }
                return result;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e,true);
            return null;
        }
    }

    private boolean handleResult(HttpResponse<String> result) {
        // When the activity is gone nothing is shown and the inputs are not unlocked, because the
        // try block with its finally is never entered.
        if (fragment.isActivityGone()) {
            return false;
        }
        try {
            if (result != null && result.isSuccess()) {
                // tripId stays -1 when the body is null; optInt gives 0 when the body has no
                // voyage_id; a body that is not JSON throws into the catch below.
                int tripId = -1;
                if (result.body != null) {
                    JSONObject jo = new JSONObject(result.body);
                    tripId = jo.optInt("voyage_id");
                }
                // Listener lookup prefers the parent fragment, which is AddTravelDialog when
                // hosted there, and falls back to the activity; if neither implements
                // TravelCreateListener, no one is told.
                if (fragment.isCreate) {
                    // notify parent
                    if (fragment.getParentFragment() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener)fragment.getParentFragment()).onTravelCreated(tripId);
                    } else if (fragment.getActivity() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener)fragment.getActivity()).onTravelCreated(tripId);
                    }
                } else {
                    // edit mode
                    if (fragment.getParentFragment() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener)fragment.getParentFragment()).onTravelUpdated(tripId);
                    } else if (fragment.getActivity() instanceof TravelCreateFragment.TravelCreateListener) {
                        ((TravelCreateFragment.TravelCreateListener)fragment.getActivity()).onTravelUpdated(tripId);
                    }
                }

                // Calling hide on the host closes the form after success; under AddTravelDialog
                // this dismisses the dialog.
                if (fragment.getParentFragment() instanceof ProgressCallbacks) {
                    ((ProgressCallbacks)fragment.getParentFragment()).hide();
                } else if (fragment.getActivity() instanceof ProgressCallbacks) {
                    ((ProgressCallbacks)fragment.getActivity()).hide();
                }
            } else {
                // A 505 code gets only the short not-connected snackbar; any other failure,
                // including a null result, records the body when present and shows the cancel
                // message.
                if (result != null && result.code == 505) {
                    Snackbar snack = Snackbar.make(fragment.coordinatorLayout,fragment.getString(R.string.You_are_not_connected_to_the_Internet),Snackbar.LENGTH_SHORT);
                    snack.show();
                } else {
                    if (result != null && !TextUtils2.isBlank(result.body)) {
                        AnalyticsReporter.recordReport(result.body);
                    }
                    BaseMtripActivity act = (BaseMtripActivity)fragment.getActivity();
                    ActivityNavigator.showCancelMessage(fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,"feedback@mail.example"),act);
                }
            }
        } catch (Exception e) {
            Snackbar snack = Snackbar.make(fragment.coordinatorLayout,fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,"feedback@mail.example"),Snackbar.LENGTH_SHORT);
            snack.show();
            ExceptionReporter.logException(e,false);
        } finally {
            // enable fields and buttons
            if (fragment.dateFragment != null) {
                fragment.dateFragment.setArrowsEnabled(true);
            }
            if (fragment.travelNameField != null) {
                fragment.travelNameField.setEnabled(true);
            }
        }
        // Always false, whatever the outcome.
        return false;
    }
}
