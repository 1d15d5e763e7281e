/*
 * On show, recolours WaitingDialog's buttons as MessageDialog does and centres the standard
 * message view.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

final class WaitingShowListener implements android.content.DialogInterface.OnShowListener {
	private final WaitingDialog	fragment;
	private final AlertDialog alertDialog;
	public WaitingShowListener(WaitingDialog fragment, AlertDialog alertDialog) {
		this.fragment = fragment;
		this.alertDialog = alertDialog;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		fragment.styleButtons(alertDialog);
		View messageTV = alertDialog.findViewById(android.R.id.message);

		// The instanceof check also skips a missing view, since findViewById can return null.
		if (messageTV instanceof TextView) {
			((TextView) messageTV).setGravity(Gravity.CENTER);
		}
	}
	
}
