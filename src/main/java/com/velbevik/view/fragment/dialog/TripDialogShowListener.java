/*
 * Styles AddToTripDialog's buttons once its alert dialog is showing, and looks the buttons up at
 * that point. It stores the positive button on the owner so PositiveClickListener can disable it,
 * and gives both buttons the same color state list.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.res.ColorStateList;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.tahiti.R;

final class TripDialogShowListener implements DialogInterface.OnShowListener {

    private final AddToTripDialog owner;

    private final AlertDialog dialog;

    public TripDialogShowListener(final AddToTripDialog dialogFragment, AlertDialog dialog) {
        this.owner = dialogFragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(final DialogInterface iDialog) {

        // owner.styleButtons runs first, so the text colors set below are applied on top of it.
        owner.styleButtons(dialog);

        owner.positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        ColorStateList csl = ContextCompat.getColorStateList(owner.getContext(),
                R.drawable._txt_icon_dark_gray_color);

        owner.positiveButton.setTextColor(csl);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(csl);
    }
}
