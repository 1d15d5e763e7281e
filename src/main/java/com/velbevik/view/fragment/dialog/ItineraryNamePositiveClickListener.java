/*
 * Handles the OK button: passes the field's current text to the caller through
 * deliverResultWithData, then hides the keyboard and dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatEditText;

import com.velbevik.tools.CommonUtils;

final class ItineraryNamePositiveClickListener implements DialogInterface.OnClickListener {
    private final ItineraryNameDialog fragment;
    private final AppCompatEditText textField;

    public ItineraryNamePositiveClickListener(ItineraryNameDialog fragment, AppCompatEditText textField) {
        this.fragment = fragment;
        this.textField = textField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, so it includes every edit made since the dialog opened,
        // and it is delivered before dismiss.
        ItineraryNameDialog.deliverResultWithData(fragment, textField.getText().toString());
        CommonUtils.hideKeyboardFromFocus(fragment.getActivity());
        fragment.dismiss();
    }
}
