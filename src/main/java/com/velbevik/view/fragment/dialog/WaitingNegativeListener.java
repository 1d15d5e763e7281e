/*
 * Negative button handler for WaitingDialog: reports the data through DialogHelper.deliverSuccess
 * to logInfo, then dismisses, which also sends onProgress.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class WaitingNegativeListener implements android.content.DialogInterface.OnClickListener {
	private final WaitingDialog	fragment;
	public WaitingNegativeListener(WaitingDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogHelper.deliverSuccess(fragment);
		fragment.dismiss();
	}
	
}
