/*
 * Base dialog fragment that reports exceptions from show and dismiss instead of letting them
 * propagate, builds a cancelable, untitled dialog on a transparent window, and logs the screen to
 * analytics on each resume. As a LogListener it forwards logWarning and logError to
 * PermissionResultHandler with itself, and ignores logInfo and onProgress.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.helpers.permissions.PermissionResultHandler;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.ExceptionReporter;

public class BaseDialogFragment extends DialogFragment implements LogListener {

	/**
	 * Bundle key of the int request code that is passed back in every result callback.
	 */
	public static final String	feedbackCode	= "facebook-session";
	public static final String	KEY_DATA		= "KY_DATA";
	public static final String	KEY_CUST_DATA	= "KY_CUST_DATA";
	public static final String	KEY_MSG			= "KY_TEXT";

	@Override
	public void show(FragmentManager manager, String tag) {
		// show commits a fragment transaction, which can throw, for example once the host has
		// saved its state; the error is reported and the dialog simply does not appear.
		try {
			super.show(manager, tag);
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setCancelable(true);
		// Has to run before the dialog's content is set, which the framework does only after
		// onCreateDialog returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		String screenName = AnalyticsHelper.toScreenName(getClass().getSimpleName());
		FragmentActivity fragmentActivity = this.getActivity();

		if (fragmentActivity != null) {
			AnalyticsHelper.setCurrentScreen(fragmentActivity, screenName, getClass().getSimpleName());
		}
	}

	@Override
	public final void logWarning(final int requestCode, final String message, final Object data) {
		PermissionResultHandler.setPermissionFlag(requestCode, message, this);
	}

	@Override
	public void logError(final int requestCode, final String message, final Object data) {
		PermissionResultHandler.dispatchRequestCode(requestCode, message, this);
	}

	@Override
	public void logInfo(int id, String message, Object data) {
	}

	/**
	 * True when the fragment is detached or its activity is finishing; callers use it to ignore
	 * results that would touch a dead UI.
	 */
	public final boolean isActivityGone() {
		return getActivity() == null || getActivity().isFinishing();
	}
	@Override
	public void onProgress(int value) {
	}
}
