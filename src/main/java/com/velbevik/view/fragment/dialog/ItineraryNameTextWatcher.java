/*
 * Enables the positive button of the name dialog only while the field holds non-blank text,
 * checked on every edit.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.tools.CommonUtils;

final class ItineraryNameTextWatcher implements TextWatcher {
    final ItineraryNameDialog fragment;
    final AlertDialog alertDialog;

    ItineraryNameTextWatcher(ItineraryNameDialog fragment, AlertDialog alertDialog) {
        this.fragment = fragment;
        this.alertDialog = alertDialog;
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        Button nb = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A null button is skipped; otherwise clearing the field, for example, disables OK until
        // something is typed again.
        if (nb != null) nb.setEnabled(!CommonUtils.isBlank(cs));
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
