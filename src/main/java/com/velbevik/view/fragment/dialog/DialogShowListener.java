/*
 * Forwards a dialog's show event to DateSelectionDialog.onDialogShown. It passes the AlertDialog
 * captured at construction, not the DialogInterface that onShow receives, so the owner gets the
 * typed dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class DialogShowListener implements DialogInterface.OnShowListener {

    private final DateSelectionDialog owner;

    private final AlertDialog alertDialog;

    public DialogShowListener(final DateSelectionDialog dialogFragment, final AlertDialog builder) {
        this.owner = dialogFragment;
        this.alertDialog = builder;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {
        owner.onDialogShown(alertDialog);
    }
}
