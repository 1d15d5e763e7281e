/*
 * A MessageDialog variant that stays open when the user touches outside it; its two static show
 * methods mirror MessageDialog's tagged-confirm and custom-data factories but create this
 * subclass. Only the outside-touch setting changes, so cancelling by back press is untouched.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

public final class ModalMessageDialog extends MessageDialog {

	/**
	 * Same arguments as presentConfirmDialogWithTag; the tag serves both presentFragment and show.
	 */
	public static void show(final int facebookSession, final String negativeBtn, final String positiveBtn,
			final String text, final String custData, final String tag, final boolean hasRedNegativeBtn,
			final FragmentManager fm) {
		presentFragment(fm, tag);
		final ModalMessageDialog fragment = new ModalMessageDialog();
		fragment.setArguments(buildArguments(facebookSession, null, negativeBtn, null, positiveBtn, text,
				custData, null, hasRedNegativeBtn, false));
		fragment.show(fm, tag);
	}

	/**
	 * Same arguments as presentWithCustomData: custData comes back as the data object in every
	 * LogListener callback.
	 */
	public static void show(final int facebookSession, final String negativeBtn, final String positiveBtn,
			final String text, final String custId, final Parcelable custData, final FragmentManager fm) {
		// Tagged with this class's own toString, which differs from MessageDialog's tag, so
		// showing it does not remove an open MessageDialog.
		presentFragment(fm, ModalMessageDialog.class.toString());
		final ModalMessageDialog fragment = new ModalMessageDialog();
		fragment.setArguments(buildArguments(facebookSession, null, negativeBtn, null, positiveBtn, text,
				custId, custData, false, false));
		fragment.show(fm, ModalMessageDialog.class.toString());
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		// super builds the full AlertDialog through buildDialog; only the outside-touch behaviour
		// is changed afterwards.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
