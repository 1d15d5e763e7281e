/*
 * Positive button handler for WaitingDialog: reports the data string to logError through
 * DialogHelper.deliverResultFromArguments, then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class WaitingPositiveListener implements android.content.DialogInterface.OnClickListener {
	private final WaitingDialog	fragment;
	public WaitingPositiveListener(WaitingDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogHelper.deliverResultFromArguments(fragment);
		fragment.dismiss();
	}
	
}
