/*
 * Negative button handler: reports the data string and object to logInfo through
 * DialogHelper.deliverSuccess, then dismisses, which in turn triggers onProgress.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class MessageDialogNegativeListener implements android.content.DialogInterface.OnClickListener {
	private final MessageDialog	fragment;
	public MessageDialogNegativeListener(MessageDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogHelper.deliverSuccess(fragment);
		fragment.dismiss();
	}
	
}
