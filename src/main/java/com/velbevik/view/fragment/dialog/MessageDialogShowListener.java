/*
 * Show callback that applies MessageDialog.styleButtons once the dialog is on screen, since its
 * buttons can only be looked up after showing.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class MessageDialogShowListener implements android.content.DialogInterface.OnShowListener {
	private final MessageDialog	fragment;
	private final AlertDialog alertDialog;
	public MessageDialogShowListener(MessageDialog fragment, AlertDialog alertDialog) {
		this.fragment = fragment;
		this.alertDialog = alertDialog;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		fragment.styleButtons(alertDialog);
	}
	
}
