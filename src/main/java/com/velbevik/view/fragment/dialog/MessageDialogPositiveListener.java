/*
 * Positive button handler: passes the data string and object to logError through
 * DialogHelper.deliverResultFromArguments, then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class MessageDialogPositiveListener implements android.content.DialogInterface.OnClickListener {
	private final MessageDialog fragment;

	public MessageDialogPositiveListener(MessageDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogHelper.deliverResultFromArguments(fragment);
		fragment.dismiss();
	}

}
