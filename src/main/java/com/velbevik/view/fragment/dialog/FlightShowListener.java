package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Applies the dialog class's button styling once shown. It styles the AlertDialog passed at
 * construction, not the callback argument.
 */
final class FlightShowListener implements DialogInterface.OnShowListener {
    private final FlightShareDialog fragment;
    private final AlertDialog dialog;

    public FlightShowListener(FlightShareDialog flightShareDialog, AlertDialog dialog) {
        super();
        this.fragment = flightShareDialog;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        this.fragment.styleButtons(this.dialog);
    }
}
