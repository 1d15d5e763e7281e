/*
 * Saves edits to an existing transport as a WaitingButton task. isReady needs a connection, and
 * onPreExecute disables the five input fields. sendRequest builds a user info JSON and sends an
 * update for the transport's voyage_id and id. handleResult notifies listeners and dismisses the
 * dialog on success, or shows an error message otherwise. The fields are re-enabled in
 * handleResult's finally block, except when the activity is already gone.
 */
package com.velbevik.view.fragment.flight;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaveFlightTask implements WaitingButton.WaitingTask {
    final FlightResultDialog dialog;
    final EditTextMtrip reservationField;
    final EditTextMtrip seatField;
    final EditTextMtrip classField;
    final EditTextMtrip commentsField;
    final EditTextMtrip eTicketField;
    /**
     * Read only for voyage_id and id; the form fields supply everything that is sent.
     */
    final JSONObject flightJson;

	SaveFlightTask(FlightResultDialog flightResultDialog, EditTextMtrip reservationRef, EditTextMtrip seatRef,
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
            // travelers_details always holds exactly one object. It is empty when class, seat and
            // e-ticket are all blank; otherwise it has all three keys, blanks included. For
            // example, class "Economy" alone gives
            // {"class":"Economy","seat_number":"","e_ticket":""}.
            if (TextUtils2.isBlank(travelClass) && TextUtils2.isBlank(seat) && TextUtils2.isBlank(eTicket)) {
                jsonArray.put(new JSONObject());
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("class", travelClass);
                jsonObject.put("seat_number", seat);
                jsonObject.put("e_ticket", eTicket);
                jsonArray.put(jsonObject);
            }

            String comments = commentsField.getText().toString();
            String reservationRef = reservationField.getText().toString();

            JSONObject userInfos = new JSONObject();
            // Comments and reservation_reference are left out when blank instead of being sent as
            // empty strings.
            if (!TextUtils2.isBlank(comments))
                userInfos.put("comments", comments);
            if (!TextUtils2.isBlank(reservationRef))
                userInfos.put("reservation_reference", reservationField.getText().toString());

            userInfos.put("travelers_details", jsonArray);

            int voyageId = flightJson.optInt("voyage_id");
            int transportId = flightJson.optInt("id");
            // Only the user info JSON is sent; the flight details held in flightJson are not sent
            // again.
            reponse = TransportApi.updateTransport(voyageId, transportId, userInfos, dialog.getContext());
            
            // The voyage is refreshed once the update call returns, whether or not the response
            // reports success; only an exception skips it.
            VoyageSync.refreshVoyage(voyageId, true, (BaseMtripActivity) dialog.getActivity());
            return reponse;
        } catch (Exception e) {
            // Logged, and null is returned, which handleResult reports with the connection-failure
            // message.
            ExceptionReporter.logException(e, true);
        }
        return null;
    }

    private boolean handleResult(HttpResponse<String> response) {
        // Returns before the try, so the finally below never runs and the fields stay disabled
        // when the activity is gone.
        if (dialog.isActivityGone())
            return false;
        
        try {
            if (response != null && response.isSuccess()) {
                // onFlightChanged and onFlightDismissed can both reach the same activity when it
                // implements both listeners.
                if (dialog.getActivity() instanceof FlightSearchDialog.FlightDetailListener)
                    ((FlightSearchDialog.FlightDetailListener) dialog.getActivity()).onFlightChanged();

                // The parent fragment takes precedence over the activity for onFlightDismissed.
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
            // An exception while notifying listeners or dismissing also shows the connection
            // message, and is logged.
            ActivityNavigator.showCancelMessage(dialog.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@contact.example"),
                    (FragmentActivity) ((BaseMtripActivity) dialog.getActivity()));
            ExceptionReporter.logException(e, false);
        } finally {
            // Runs on every path past the activity check, including after a successful dismiss;
            // each field is null-checked before it is re-enabled.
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
        // Always false; the outcome reaches the user through listeners, dismissal or a message,
        // not through this value.
        return false;
    }
}
