/*
 * A MessageDialog that adds the popup_waiting layout under its message and centres the message
 * text. showWaiting shows it under the shared "loading" tag, the same tag
 * MessageDialog.dismissLoading removes, so at most one loading dialog exists at a time;
 * buildDialog never sets a title.
 */
package com.velbevik.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

public class WaitingDialog extends MessageDialog {

	public static void showWaiting(final int facebookSession, final String msg,
			final String negativeBtn, final String custData, final FragmentManager fm) {
		presentFragment(fm, "loading");

		final WaitingDialog fragment = new WaitingDialog();
		final Bundle args = new Bundle();

		args.putInt(feedbackCode, facebookSession);
		// The passed label becomes the positive button, so tapping it sends logError with
		// custData; no negative label is stored here.
		args.putString("KEY_BTN_POSITIVE", negativeBtn);
		args.putString(KEY_DATA, custData);
		args.putString(KEY_MSG, msg);
		fragment.setArguments(args);
		fragment.show(fm, "loading");
	}

	@Override
	public final AlertDialog buildDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
		final Bundle args = getArguments();
		final String title = args.getString("title_key");

		final String negBtn = args.getString("KEY_BTN_NEGATIVE");
		final String posBtn = args.getString("KEY_BTN_POSITIVE");

		if (!TextUtils2.isBlank(posBtn)) {
			builder.setPositiveButton(posBtn, new WaitingPositiveListener(this));
		}
		if (!TextUtils2.isBlank(negBtn)) {
			builder.setNegativeButton(negBtn, new WaitingNegativeListener(this));
		}

		@SuppressLint("InflateParams")
		final View childLayout = getActivity().getLayoutInflater().inflate(R.layout.popup_waiting, null);
		builder.setView(childLayout);

		AlertDialog alertDialog = builder.setMessage(args.getString(KEY_MSG)).create();
		alertDialog.setOnShowListener(new WaitingShowListener(this, alertDialog));
		return alertDialog;
	}
}
