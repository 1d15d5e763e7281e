/*
 * Applies the dialog's button styling by calling styleButtons on the owning EmailShareDialog when
 * the alert dialog is shown.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class EmailShowListener implements DialogInterface.OnShowListener {
    private final EmailShareDialog fragment;
    private final AlertDialog dialog;

    public EmailShowListener(EmailShareDialog emailShareDialog, AlertDialog dialog) {
        super();
        this.fragment = emailShareDialog;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Uses the AlertDialog captured at construction, not the callback argument, because
        // styleButtons takes that concrete type.
        this.fragment.styleButtons(this.dialog);
    }
}
