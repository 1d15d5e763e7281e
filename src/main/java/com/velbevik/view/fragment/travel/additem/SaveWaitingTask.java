/*
 * Runs the save button's flow: isReady checks the form, onPreExecute locks the inputs,
 * doInBackground builds the activity JSON and creates or updates it on the server, and onResult
 * sends the outcome to the host. The fields are read straight from the fragment, so the
 * view-binding step must have run first. The address and venue tags must hold a LatLng and a
 * Double, as set by the place listener and LoadActivityTask.
 */
package com.velbevik.view.fragment.travel.additem;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.PlaceJsonBuilder;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.travel.TravelHelper;
import com.tahiti.R;

import org.json.JSONObject;

import java.util.Date;

final class SaveWaitingTask implements WaitingButton.WaitingTask<HttpResponse<String>>{
    final AddTravelItemFragment fragment;
    SaveWaitingTask(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public HttpResponse<String> doInBackground() {
        return this.submitActivity();
    }

    @Override
    public boolean isReady() {
        // Each failed check shows a long snackbar and returns false; the checks stop at the first
        // failure.
        if (TextUtils2.isBlank(fragment.titleInput.getText().toString())) {
            com.google.android.material.snackbar.Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
            return false;
        }
        final long arrivalMillis = fragment.dateFragment.getArrivalMillis();
        final long departureMillis = fragment.dateFragment.getDepartureMillis();
        if (arrivalMillis < 2 || departureMillis < 2) {
            com.google.android.material.snackbar.Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
            return false;
        }
        // The comparison is strict, so an arrival equal to the departure passes.
        if (new Date(arrivalMillis).after(new Date(departureMillis))) {
            com.google.android.material.snackbar.Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
            return false;
        }
        // The internet check runs last, after all the form checks have passed.
        final boolean internet = ((BaseMtripActivity) fragment.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet);
        return internet;
    }

    @Override
    public void onPreExecute() {
        // The venue and address inputs are not locked here, while the other inputs are.
        fragment.dateFragment.setArrowsEnabled(false);
        fragment.titleInput.setEnabled(false);
        fragment.noteInput.setEnabled(false);
        fragment.phoneInput.setEnabled(false);
        fragment.websiteInput.setEnabled(false);
        fragment.emailInput.setEnabled(false);
    }

    @Override
    public boolean onResult(HttpResponse<String> serverResponse) {
        // onResult returns false on every path, including this early return.
        if (fragment.isActivityGone()) {
            return false;
        }
        try {
            if (serverResponse != null && serverResponse.isSuccess()) {
                // edit
                if (fragment.editMode) {
                    if (fragment.getParentFragment() instanceof AddTravelItemFragment.TravelItemListener) {
                        final AddTravelItemFragment.TravelItemListener listener = (AddTravelItemFragment.TravelItemListener) fragment.getParentFragment();
                        listener.onSaveFinished(fragment.itemType);
                    } else if (fragment.getActivity() instanceof AddTravelItemFragment.TravelItemListener) {
                        final AddTravelItemFragment.TravelItemListener listener = (AddTravelItemFragment.TravelItemListener) fragment.getActivity();
                        listener.onSaveFinished(fragment.itemType);
                    }
                    boolean gotoDetails = false;
                    // On an edit, this body is no longer the server's reply: submitActivity has
                    // replaced it with the output of TripDataHelper.getDestinationVisits.
                    final String json = serverResponse.body;
                    if (!TextUtils2.isBlank(json)) {
                        final JSONObject jsonObject = new JSONObject(json);
                        final int id = jsonObject.optInt("id");
                        // Only a positive id opens the item's detail screen, using its
                        // "activity_type" as the transport type.
                        if (id > 0) {
                            final JSONObject activities = jsonObject.optJSONObject("activities");
                            final String transportType = activities.optString("activity_type");
                            TravelHelper.openTransportFragment(json, transportType, jsonObject.optInt("id"), fragment.getFragmentManagerOrNull(), fragment.getContext());
                            gotoDetails = true;
                        }
                    }
                    if (gotoDetails) {
                        // This return skips notifyParentReady, but the finally block still unlocks
                        // the inputs.
                        return false;
                    }
                    fragment.notifyParentReady();
                } else {
                    final String itemType = fragment.itemType;
                    if (fragment.getParentFragment() instanceof AddTravelItemFragment.TravelItemListener) {
                        final AddTravelItemFragment.TravelItemListener listener = (AddTravelItemFragment.TravelItemListener) fragment.getParentFragment();
                        listener.onSaveComplete();
                    } else if (fragment.getActivity() instanceof AddTravelItemFragment.TravelItemListener) {
                        final AddTravelItemFragment.TravelItemListener listener = (AddTravelItemFragment.TravelItemListener) fragment.getActivity();
                        listener.onSaveComplete();
                    }
                    // After a creation, the add-item dialog is presented before the host is asked
                    // to close.
                    DialogHelper.presentFragment(fragment.getFragmentManagerOrNull(), AddItemDialog.class.toString());
                    // call back parent
                    fragment.notifyParentReady();
                }
            } else {
                final BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
                ActivityNavigator.showCancelMessage(fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example"), activity);
            }
        } catch (Exception e) {
            final BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
            ActivityNavigator.showCancelMessage(fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@support.example"), activity);
            ExceptionReporter.logException(e, false);
        } finally {
            // Each field is null-checked because onDestroy clears most of them, and this callback
            // can arrive after it.
            if (fragment.dateFragment != null) {
                fragment.dateFragment.setArrowsEnabled(true);
            }
            if (fragment.titleInput != null) {
                fragment.titleInput.setEnabled(true);
            }
            if (fragment.phoneInput != null) {
                fragment.phoneInput.setEnabled(true);
            }
            if (fragment.websiteInput != null) {
                fragment.websiteInput.setEnabled(true);
            }
            if (fragment.emailInput != null) {
                fragment.emailInput.setEnabled(true);
            }
            if (fragment.noteInput != null) {
                fragment.noteInput.setEnabled(true);
            }
        }
        return false;
    }

    private HttpResponse<String> submitActivity() {
        try {
            // Blank inputs are sent as empty strings, and a null venue tag is sent as a null
            // offset.
            final JSONObject activity = PlaceJsonBuilder.buildPlaceJson(fragment.itemType, TextUtils2.toStringOrEmpty((Object) fragment.titleInput.getText()),
                    (LatLng) fragment.addressInput.getTag(),
                    fragment.venueInput.getTag() == null ? null : (Double) fragment.venueInput.getTag(),
                    fragment.dateFragment.getArrivalMillis(), fragment.dateFragment.getDepartureMillis(),
                    TextUtils2.toStringOrEmpty((Object) fragment.addressInput.getText()),
                    TextUtils2.toStringOrEmpty((Object) fragment.websiteInput.getText()), TextUtils2.toStringOrEmpty((Object) fragment.noteInput.getText()),
                    TextUtils2.toStringOrEmpty((Object) fragment.emailInput.getText()), TextUtils2.toStringOrEmpty((Object) fragment.phoneInput.getText()),
                    TextUtils2.toStringOrEmpty((Object) fragment.venueInput.getText()), fragment.geocoder);
            SuggestionDao.getInstance(fragment.getContext());
            MapManager.touch();
            final String jsonString = fragment.getArguments().getString("KY_DATA");
            HttpResponse<String> response;
            // Blank KY_DATA means a new item. Its voyage is refreshed with -1 as the id, right
            // after the request and whether or not it succeeded.
            if (TextUtils2.isBlank(jsonString)) {
                // new item
                response = Client.createActivity(activity, fragment.getContext());
                VoyageSync.refreshVoyage(-1, true, (BaseMtripActivity) fragment.getActivity());
            } else {
                // edit
                final JSONObject jsonObject = new JSONObject(jsonString);
                final int voyageID = jsonObject.optInt("voyage_id");
                // The voyage id and the activity id both come from the stored JSON; if
                // "activities" is missing, the exception is caught below.
                response = Client.updateActivity(voyageID, jsonObject.optJSONObject("activities").optInt("id"), activity, fragment.getContext());
                VoyageSync.refreshVoyage(jsonObject.optInt("voyage_id"), true, (BaseMtripActivity) fragment.getActivity());
                if (response != null && response.isSuccess()) {
                    // The top-level "id" of the stored JSON picks the visit data that onResult
                    // parses for the detail screen.
                    response.body = TripDataHelper.getDestinationVisits(jsonObject.optInt("id"), SuggestionDao.getInstance(fragment.getContext()));
                }
            }
            return response;
        } catch (Throwable e) {
            // Any failure, including errors, is logged with the flag set to true, and null is
            // returned, so onResult shows the connection error.
            ExceptionReporter.logException(e, true);
        }
        return null;
    }

}
