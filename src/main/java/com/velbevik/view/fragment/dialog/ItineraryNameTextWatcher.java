package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import androidx.appcompat.app.b_2;

import com.velbevik.tools.CommonUtils;

final class ItineraryNameTextWatcher implements TextWatcher {
    final ItineraryNameDialog fragment;
    final b_2 alertDialog;

    ItineraryNameTextWatcher(ItineraryNameDialog fragment, b_2 alertDialog) {
        this.fragment = fragment;
        this.alertDialog = alertDialog;
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    }

    /**
     * OK is enabled only while the text is not blank. If no positive button comes back, nothing
     * changes.
     */
    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        Button nb = alertDialog.a(DialogInterface.BUTTON_POSITIVE);
        if (nb != null) nb.setEnabled(!CommonUtils.isBlank(cs));
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
