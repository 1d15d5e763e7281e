/*
 * Keeps the soft keyboard showing for the text field's dialog: on any focus change, gained or
 * lost, it asks the dialog window to keep the keyboard visible.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

final class ItineraryNameFocusChangeListener implements View.OnFocusChangeListener {
    private final AlertDialog alertDialog;

    public ItineraryNameFocusChangeListener(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Any exception, such as a missing window, is swallowed, so a focus change cannot crash
        // the dialog.
        try {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception ex) {
        }
    }
}
