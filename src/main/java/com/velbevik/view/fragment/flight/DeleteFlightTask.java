/*
 * Deletes one saved transport as a WaitingButton task. isReady refuses to start without a
 * connection, and onPreExecute disables the delete view. doInBackground calls the transport API
 * and refreshes the voyage. onResult re-enables the view on failure, or notifies a listener and
 * dismisses the dialog on success.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

import com.velbevik.api.TransportApi;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

import org.json.JSONObject;

/**
 * Deletes the shown transport by voyage_id and id. On success it then notifies one
 * FlightDetailListener and closes the dialog.
 */
final class DeleteFlightTask implements WaitingButton.WaitingTask {
    final FlightResultDialog dialog;
    final View deleteView;
    final JSONObject flightJson;

    DeleteFlightTask(FlightResultDialog flightResultDialog, View view, JSONObject jsonObject) {
        this.dialog = flightResultDialog;
        this.deleteView = view;
        this.flightJson = jsonObject;
    }

    @Override
    public final boolean isReady() {
        return ((BaseMtripActivity) dialog.getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet);
    }

    @Override
    public final void onPreExecute() {
        deleteView.setEnabled(false);
    }

    @Override
    public final Object doInBackground() {
        HttpResponse<String> response = null;
        try {
            // optInt gives 0 for a missing or non-numeric key, so both ids fall back to 0 here
            // instead of throwing.
            int voyageId = flightJson.optInt("voyage_id");
            int transportId = flightJson.optInt("id");

            // The voyage is refreshed only when the delete call returns non-null. The response is
            // returned, so onResult can skip the removal notice when the delete failed.
            response = TransportApi.deleteTransport(voyageId, transportId, dialog.getContext());
            if (response != null)
                VoyageSync.refreshVoyage(voyageId, true, (BaseMtripActivity) dialog.getActivity());

        } catch (Exception e) {
            // An exception thrown by the refresh after the delete has returned leaves response
            // set, so that delete still reaches onResult.
            ExceptionReporter.logException(e, true);
        }
        return response;
    }

    @Override
    public final boolean onResult(Object o) {
        // Returns before touching any view when the hosting activity is gone; every path returns
        // false.
        if (dialog.isActivityGone())
            return false;
        if (!HttpResponse.isSuccessResponse((HttpResponse) o)) {
            deleteView.setEnabled(true);
            return false;
        }
        
        deleteView.setEnabled(false);
        // The parent fragment takes precedence, and the activity is asked only when the parent is
        // not a listener, so at most one onFlightRemoved call is made.
        if (dialog.getParentFragment() instanceof FlightSearchDialog.FlightDetailListener) {
            FlightSearchDialog.FlightDetailListener backListener = (FlightSearchDialog.FlightDetailListener) dialog.getParentFragment();
            backListener.onFlightRemoved();
        } else if (dialog.getActivity() instanceof FlightSearchDialog.FlightDetailListener) {
            FlightSearchDialog.FlightDetailListener backListener = (FlightSearchDialog.FlightDetailListener) dialog.getActivity();
            backListener.onFlightRemoved();
        }
        dialog.dismiss();

        return false;
    }
}
