/*
 * Handles the negative button of AddToTripDialog, which buildDialog labels Cancel. It keeps the
 * fragment given at construction, so the click acts on that dialog and not on the DialogInterface
 * passed in.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Cancel reports through MessageDialog.deliverSuccess for the owner before dismissing it.
 */
final class NegativeClickListener implements DialogInterface.OnClickListener {

    private final AddToTripDialog owner;

    public NegativeClickListener(final AddToTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        MessageDialog.deliverSuccess(owner);
        owner.dismiss();
    }
}
