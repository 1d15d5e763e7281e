/*
 * Upgrade button handler: sends the dialog's data to logError through
 * DialogHelper.deliverResultFromArguments, then dismisses it.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class UpgradeClickListener implements android.view.View.OnClickListener {
	private final UpgradeDialogFragment	fragment;
	public UpgradeClickListener(UpgradeDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		DialogHelper.deliverResultFromArguments(fragment);
		fragment.dismiss();
	}
	
}
