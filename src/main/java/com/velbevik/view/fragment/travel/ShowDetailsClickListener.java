/*
 * Opens AddCarDialog in the fragment's child fragment manager with the transport type and the
 * transport JSON serialized back to a string; the fragment attaches it to its edit button.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.transport.AddCarDialog;
import org.json.JSONObject;

final class ShowDetailsClickListener implements View.OnClickListener {
    private final TransportDialogFragment fragment;

    private final String transportType;

    private final JSONObject details;


    public ShowDetailsClickListener(final TransportDialogFragment fragment, final String transportType, final JSONObject details) {
        this.fragment = fragment;
        this.transportType = transportType;
        this.details = details;
    }

    @Override
    public final void onClick(final View view) {
        AddCarDialog.showDialog(this.fragment.getChildFragmentManager(), 1, this.transportType, this.details.toString());
    }
}
