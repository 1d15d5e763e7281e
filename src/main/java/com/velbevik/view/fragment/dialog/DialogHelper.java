/*
 * Static helpers that clear a tagged fragment before a new one is shown and route a dialog's
 * result back to whoever opened it: the parent fragment if it is a LogListener, otherwise the
 * activity if it is one, otherwise nobody. Positive results go to logError and negative ones to
 * logInfo, and each dismissal of a dialog that has arguments sends onProgress, all keyed by the
 * int stored under feedbackCode.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.ExceptionReporter;

public class DialogHelper extends LocationAwareDialog {

	public static void showLoading(FragmentManager fm) {
		presentFragment(fm, "loading");
	}

	/**
	 * Only removes a fragment already holding the tag, in its own committed transaction, so a
	 * dialog shown again under that tag never stacks on an old copy; failures are reported and
	 * swallowed.
	 */
	public static void presentFragment(FragmentManager fm, String tag) {
		try {
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag(tag);

			if (prev != null) {
				ft.remove(prev);
			}
			ft.commit();
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	public static void deliverResultFromArguments(Fragment f) {
		Bundle args = f.getArguments();

		if (args == null) {
			return;
		}

		deliverResultWithData(f, args.getString(KEY_DATA));
	}

	public static void deliverResultWithData(final Fragment f, final String data) {
		if (f == null) {
			return;
		}
		final Bundle args = f.getArguments();

		if (args == null) {
			return;
		}

		// The parent fragment is checked first, so a dialog shown through a child FragmentManager
		// reports to that fragment rather than to the activity.
		if (f.getParentFragment() instanceof LogListener) {
			((LogListener) f.getParentFragment()).logError(args.getInt(BaseDialogFragment.feedbackCode), data,
					args.get(BaseDialogFragment.KEY_CUST_DATA));
		} else if (f.getActivity() instanceof LogListener) {
			((LogListener) f.getActivity()).logError(args.getInt(BaseDialogFragment.feedbackCode), data,
					args.get(BaseDialogFragment.KEY_CUST_DATA));
		}
	}
	public static void deliverSuccess(final Fragment f) {
		Bundle args = f.getArguments();

		if (args == null) {
			return;
		}

		if (f.getParentFragment() instanceof LogListener) {
			((LogListener) f.getParentFragment()).logInfo(args.getInt(BaseDialogFragment.feedbackCode),
					args.getString(BaseDialogFragment.KEY_DATA), args.get(BaseDialogFragment.KEY_CUST_DATA));
		} else if (f.getActivity() instanceof LogListener) {
			((LogListener) f.getActivity()).logInfo(args.getInt(BaseDialogFragment.feedbackCode),
					args.getString(BaseDialogFragment.KEY_DATA), args.get(BaseDialogFragment.KEY_CUST_DATA));
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		final Bundle args = getArguments();

		// Without arguments there is no request code, so nothing is reported; an empty bundle
		// still reports code 0, because getInt defaults to 0.
		if (args == null) {
			return;
		}

		if (getParentFragment() instanceof LogListener) {
			((LogListener) getParentFragment()).onProgress(args.getInt(BaseDialogFragment.feedbackCode));
		} else if (getActivity() instanceof LogListener) {
			((LogListener) getActivity()).onProgress(args.getInt(BaseDialogFragment.feedbackCode));
		}
	}
}
