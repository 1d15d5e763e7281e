/*
 * Neutral button handler: sends logWarning with the request code, data string and data object to
 * the parent fragment if it is a LogListener, else to the activity if it is one, then dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

final class MessageDialogNeutralListener implements android.content.DialogInterface.OnClickListener {
	private final MessageDialog	fragment;
	public MessageDialogNeutralListener(MessageDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Bundle args = fragment.getArguments();
		
		if (args != null) {
			if (fragment.getParentFragment() instanceof LogListener) {
				((LogListener) fragment.getParentFragment()).logWarning(args.getInt(BaseDialogFragment.feedbackCode),
						args.getString(BaseDialogFragment.KEY_DATA), args.get(BaseDialogFragment.KEY_CUST_DATA));
			} else if (fragment.getActivity() instanceof LogListener) {
				((LogListener) fragment.getActivity()).logWarning(args.getInt(BaseDialogFragment.feedbackCode),
						args.getString(BaseDialogFragment.KEY_DATA), args.get(BaseDialogFragment.KEY_CUST_DATA));
			} 
		}
		// Dismisses even when there are no arguments, so the dialog always closes on a neutral
		// click.
		fragment.dismiss();
	}
	
}
