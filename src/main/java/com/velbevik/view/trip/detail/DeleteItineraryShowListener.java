/*
 * On show, gives the delete dialog's positive button the colour state list from
 * _txt_icon_red_color, resolved through the delete dialog's context.
 */
package com.velbevik.view.trip.detail;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.tahiti.R;

final class DeleteItineraryShowListener implements DialogInterface.OnShowListener {
    private final DeleteItineraryDialog deleteDialog;
    private final AlertDialog alertDialog;

    public DeleteItineraryShowListener(DeleteItineraryDialog deleteDialog, AlertDialog alertDialog) {
        this.deleteDialog = deleteDialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // The colour is loaded as a ColorStateList, so the button can take a different colour for
        // each state, such as pressed or disabled.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColorStateList(
                deleteDialog.getContext(),
                R.drawable._txt_icon_red_color));
    }
}
