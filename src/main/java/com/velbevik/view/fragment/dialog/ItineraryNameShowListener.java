/*
 * Runs once the name dialog is on screen: styles its buttons, puts the initial value into the text
 * field unless it is blank, then starts watching edits.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.velbevik.tools.TextUtils2;

final class ItineraryNameShowListener implements DialogInterface.OnShowListener {
    private final ItineraryNameDialog fragment;
    private final AlertDialog alertDialog;
    private final Bundle arguments;
    private final AppCompatEditText textField;

    public ItineraryNameShowListener(ItineraryNameDialog fragment, AlertDialog alertDialog, Bundle arguments, AppCompatEditText textField) {
        this.fragment = fragment;
        this.alertDialog = alertDialog;
        this.arguments = arguments;
        this.textField = textField;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        fragment.styleButtons(alertDialog);
        final String value = arguments.getString("KY_TEXT_VALUE");

        if (!TextUtils2.isBlank(value)) {
            textField.setText(value);
        }
        // The watcher is added after the initial text is set, so prefilling never passes through
        // onTextChanged; the positive button reacts only to later edits.
        textField.addTextChangedListener(new ItineraryNameTextWatcher(fragment, alertDialog));
    }
}
