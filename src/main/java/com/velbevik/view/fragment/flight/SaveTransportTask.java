/*
 * Creates a new transport from a flight search result as a WaitingButton task. isReady needs a
 * connection, and onPreExecute disables the five input fields. sendRequest builds traveler details
 * and passes them, with the flight JSON, comments and reservation text, to
 * VoyageSync.buildFlightInfo before calling createTransport. handleResult dismisses the dialog on
 * success or shows an error. Unlike SaveFlightTask, it fires only onFlightDismissed and passes
 * comments and reservation text without a blank check.
 */
package com.velbevik.view.fragment.flight;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaveTransportTask implements WaitingButton.WaitingTask {
    final FlightResultDialog dialog;
    final EditTextMtrip reservationField;
    final EditTextMtrip seatField;
    final EditTextMtrip classField;
    final EditTextMtrip commentsField;
    final EditTextMtrip eTicketField;
    /**
     * The search result JSON, handed whole to buildFlightInfo rather than read for ids.
     */
    final JSONObject flightJson;

    SaveTransportTask(FlightResultDialog flightResultDialog, EditTextMtrip reservationRef, EditTextMtrip seatRef,
			EditTextMtrip classRef, EditTextMtrip comments, EditTextMtrip eTicketRef, JSONObject jsonObject) 
    {
        this.dialog = flightResultDialog;
        this.reservationField = reservationRef;
        this.seatField = seatRef;
        this.classField = classRef;
        this.commentsField = comments;
        this.eTicketField = eTicketRef;
        this.flightJson = jsonObject;
    }

    @Override
    public final boolean onResult(Object o) {
        return handleResult((HttpResponse) o);
    }

    @Override
    public final Object doInBackground() {
        return sendRequest();
    }

    @Override
    public final boolean isReady() {
        return ((BaseMtripActivity) dialog.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public final void onPreExecute() {
        reservationField.setEnabled(false);
        seatField.setEnabled(false);
        classField.setEnabled(false);
        commentsField.setEnabled(false);
        eTicketField.setEnabled(false);
    }

    private HttpResponse<String> sendRequest() {
        HttpResponse<String> reponse = null;
        try {
            String travelClass = classField.getText().toString();
            String seat = seatField.getText().toString();
            String eTicket = eTicketField.getText().toString();
            
            JSONArray jsonArray = new JSONArray();
            // Same single-element travelers_details rule as the update task: an empty object when
            // class, seat and e-ticket are all blank, otherwise all three keys. For example, seat
            // "12A" alone gives {"class":"","seat_number":"12A","e_ticket":""}.
            if (TextUtils2.isBlank(travelClass) && TextUtils2.isBlank(seat) && TextUtils2.isBlank(eTicket)) {
                jsonArray.put(new JSONObject());
            } else {
            	JSONObject jsonObject = new JSONObject();
                jsonObject.put("class", travelClass);
                jsonObject.put("seat_number", seat);
                jsonObject.put("e_ticket", eTicket);
                jsonArray.put(jsonObject);
            }
            
            SuggestionDao.getInstance(dialog.getContext());
            MapManager.isOffline();
            
            // Comments and reservation text go to buildFlightInfo as typed, empty strings
            // included; how blanks are handled is up to that helper.
            reponse = TransportApi.createTransport(VoyageSync.buildFlightInfo(flightJson,
                    commentsField.getText().toString(), reservationField.getText().toString(), jsonArray),
                    dialog.getContext());

            // -1 is passed as the voyage id, since no id is taken from the response. The refresh
            // runs after any create call that does not throw, successful or not.
            VoyageSync.refreshVoyage(-1, true, (BaseMtripActivity) dialog.getActivity());

            return reponse;
        } catch (Exception e) {
            // Logged, and null is returned, which handleResult reports with the connection-failure
            // message.
            ExceptionReporter.logException(e, true);
        }
        return null;
    }

    private boolean handleResult(HttpResponse<String> response) {
        // Returning here skips the finally block, so the input fields stay disabled.
        if (dialog.isActivityGone())
            return false;
        
        try {
            // On success, only onFlightDismissed is fired, with the parent fragment taking
            // precedence over the activity, and then the dialog is dismissed.
            if (response != null && response.isSuccess()) {
                if (dialog.getParentFragment() instanceof FlightHost.Listener) {
                    FlightHost.Listener backListener = (FlightHost.Listener) dialog.getParentFragment();
                    backListener.onFlightDismissed();
                } else if (dialog.getActivity() instanceof FlightHost.Listener) {
                    FlightHost.Listener backListener = (FlightHost.Listener) dialog.getActivity();
                    backListener.onFlightDismissed();
                }
                dialog.dismiss();
            } else if (response != null) {
                ActivityNavigator.showCancelMessage(dialog.getString(R.string.Cannot_find_flight),
                        (FragmentActivity) ((BaseMtripActivity) dialog.getActivity()));
            } else
                ActivityNavigator.showCancelMessage(dialog.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@contact.example"),
                        (FragmentActivity) ((BaseMtripActivity) dialog.getActivity()));
        } catch (Exception e) {
            // An exception while notifying the listener or dismissing also shows the connection
            // message and is logged.
            ActivityNavigator.showCancelMessage(dialog.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@contact.example"),
                    (FragmentActivity) ((BaseMtripActivity) dialog.getActivity()));
            ExceptionReporter.logException(e, false);
        } finally {
            // Re-enabled on every path past the activity check, even after the dialog has been
            // dismissed.
            if (reservationField != null)
                reservationField.setEnabled(true);
            if (seatField != null)
                seatField.setEnabled(true);
            if (classField != null)
                classField.setEnabled(true);
            if (commentsField != null)
                commentsField.setEnabled(true);
            if (eTicketField != null)
                eTicketField.setEnabled(true);
        }

        // Always false; results reach the user through the listener, dismissal or a message.
        return false;
    }
}
