/*
 * Applies the owning ShareDialog's button styling once the alert is shown. It uses the AlertDialog
 * captured at construction rather than the interface passed to onShow.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class ShareDialogShowListener implements DialogInterface.OnShowListener {

    private final ShareDialog fragment;
    private final AlertDialog alertDialog;

    public ShareDialogShowListener(ShareDialog fragment, AlertDialog alertDialog) {
        this.fragment = fragment;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        fragment.styleButtons(alertDialog);
    }
}
