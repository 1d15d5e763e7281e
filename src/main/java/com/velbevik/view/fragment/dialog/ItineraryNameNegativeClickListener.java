/*
 * Handles the Cancel button: reports to the caller through deliverSuccess without the typed text,
 * hides the keyboard and closes the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.CommonUtils;

final class ItineraryNameNegativeClickListener implements DialogInterface.OnClickListener {
    private final ItineraryNameDialog fragment;

    public ItineraryNameNegativeClickListener(ItineraryNameDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ItineraryNameDialog.deliverSuccess(fragment);
        CommonUtils.hideKeyboardFromFocus(fragment.getActivity());
        fragment.dismiss();
    }
}
