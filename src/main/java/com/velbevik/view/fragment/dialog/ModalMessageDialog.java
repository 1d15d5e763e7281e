package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

public final class ModalMessageDialog extends MessageDialog {

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Outside touches no longer cancel. Back can still cancel, since cancelability itself is
		// unchanged.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
