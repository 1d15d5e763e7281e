/*
 * Builds an AlertDialog from a Bundle of arguments and offers static factories that fill that
 * Bundle for common layouts. Each factory first removes any fragment with the tag it will use,
 * then shows a new instance under that tag; buildArguments writes the keys that buildDialog reads
 * back at creation. Buttons are added only for non-blank labels, and their listeners report
 * through DialogHelper: positive to logError, negative to logInfo, neutral to logWarning, each
 * followed by dismiss, which also sends onProgress. styleButtons recolours the buttons once the
 * dialog is shown.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

public class MessageDialog extends DialogHelper {
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = buildDialog();

		return dialog;
	}

	/**
	 * Removes the dialog shown under the "loading" tag, such as WaitingDialog.
	 */
	public static void dismissLoading(final FragmentManager fm) {
		presentFragment(fm, "loading");
	}

	/**
	 * Two-button confirm without title: the positive button returns custData as the data string to
	 * logError, the negative returns it to logInfo, and hasRedNegativeBtn switches the negative
	 * label to the destructive colour.
	 */
	public static void presentConfirmDialog(final int facebookSession,
			final String negativeBtn, final String positiveBtn, final String text,
			final String custData, final boolean hasRedNegativeBtn,
			final FragmentManager fm) {
		presentFragment(fm, MessageDialog.class.toString());
		final MessageDialog fragment = new MessageDialog();
		final Bundle args = buildArguments(facebookSession, null, negativeBtn, null, positiveBtn, text,
				custData, null, hasRedNegativeBtn, false);
		fragment.setArguments(args);
		fragment.show(fm, MessageDialog.class.toString());
	}

	/**
	 * Same as presentConfirmDialog but under a caller-chosen tag, so distinct confirms can be open
	 * at once and each replaces only its own earlier copy.
	 */
	public static void presentConfirmDialogWithTag(final int facebookSession,
			final String negativeBtn, final String positiveBtn, final String text,
			final String custData, final String tag, final boolean hasRedNegativeBtn,
			final FragmentManager fm) {
		presentFragment(fm, tag);
		final MessageDialog fragment = new MessageDialog();
		final Bundle args = buildArguments(facebookSession, null, negativeBtn, null, positiveBtn, text,
				custData, null, hasRedNegativeBtn, false);
		fragment.setArguments(args);
		fragment.show(fm, tag);
	}

	/**
	 * Adds a title; when no title is set, buildDialog leaves the title out entirely.
	 */
	public static void presentWithTitle(final int facebookSession, final String title, final String negativeBtn,
			final String positiveBtn, final String text, final String custData, final FragmentManager fm) {
		presentFragment(fm, MessageDialog.class.toString());

		final MessageDialog fragment = new MessageDialog();
		final Bundle args = buildArguments(facebookSession, title, negativeBtn, null, positiveBtn, text, custData,
				null, false, false);
		fragment.setArguments(args);
		fragment.show(fm, MessageDialog.class.toString());
	}
	/**
	 * Single positive button; the whole sequence sits in its own try, so an exception while
	 * building the arguments or creating the fragment is reported too.
	 */
	public static void presentOrReportError(final int facebookSession, final String positiveBtn,
			final String text, final FragmentManager fm) {
		try {
			presentFragment(fm, MessageDialog.class.toString());

			final MessageDialog fragment = new MessageDialog();
			final Bundle args = buildArguments(facebookSession, null, null, null, positiveBtn, text, null,
					null, false, false);
			fragment.setArguments(args);
			fragment.show(fm, MessageDialog.class.toString());
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	/**
	 * The request code is a string resource id, so listeners must match on that id; custId comes
	 * back as the data string.
	 */
	public static void presentAutoDismiss(final String negativeBtn,
 final String positiveBtn, final String text,
			final String custId, final FragmentManager fm) {
		presentFragment(fm, MessageDialog.class.toString());

		final MessageDialog fragment = new MessageDialog();
		final Bundle args = buildArguments(
				R.string.Do_you_want_to_delete_this_visit_from_your_trip__,
				null, negativeBtn, null, positiveBtn, text, custId, null,
				false, true);
		fragment.setArguments(args);
		fragment.show(fm, MessageDialog.class.toString());
	}

	/**
	 * custData is stored as a Parcelable and returned as the data object of each callback, while
	 * custId is the data string.
	 */
	public static void presentWithCustomData(final int facebookSession, final String negativeBtn,
			final String positiveBtn, final String text, final String custId, final Parcelable custData, final FragmentManager fm) {
		presentFragment(fm, MessageDialog.class.toString());

		final MessageDialog fragment = new MessageDialog();
		final Bundle args = buildArguments(facebookSession, null, negativeBtn, null, positiveBtn, text, custId,
				custData, false, false);
		fragment.setArguments(args);
		fragment.show(fm, MessageDialog.class.toString());
	}
	public static void presentIndexed(final int facebookSession, final String title, final String negativeBtn,
			final String neutralBtn, final String positiveBtn, final String text,
			final int custIndex, final FragmentManager fm) {
		// The index is both tag suffix and data string: custIndex 3 gives the tag "class
		// ...MessageDialog3" and data "3", so dialogs with different indices coexist and the
		// callback tells which one answered.
		String index = String.valueOf(custIndex);

		presentFragment(fm, MessageDialog.class.toString() + index);

		final MessageDialog fragment = new MessageDialog();
		final Bundle args = buildArguments(facebookSession, title, negativeBtn, neutralBtn, positiveBtn, text, index,
				null, false, false);
		fragment.setArguments(args);
		fragment.show(fm, MessageDialog.class.toString() + index);
	}
	/**
	 * Only a positive button is built; custIdIsUsed becomes the fragment tag and custId the data
	 * string.
	 */
	public static void presentWithNeutral(final int facebookSession, final String positiveBtn, final String text,
			final String custId, final String custIdIsUsed, final FragmentManager fm) {
		presentFragment(fm, custIdIsUsed);

		final MessageDialog fragment = new MessageDialog();
		final Bundle args = buildArguments(facebookSession, null, null, null, positiveBtn, text, custId, null, false,
				false);
		fragment.setArguments(args);
		fragment.show(fm, custIdIsUsed);
	}

	/**
	 * Fills its Bundle directly with a fixed request code; the unset keys read back as null or
	 * false, so only the positive button appears and no negative label turns red.
	 */
	public static void presentSimple(String title, String positiveBtn, String text,
			FragmentManager fm) {
		presentFragment(fm, MessageDialog.class.toString());
		final MessageDialog fragment = new MessageDialog();
		final Bundle args = new Bundle();

		args.putInt(BaseDialogFragment.feedbackCode, 14554);
		args.putString("KEY_BTN_POSITIVE", positiveBtn);
		args.putString("title_key", title);
		args.putString(KEY_MSG, text);
		fragment.setArguments(args);
		fragment.show(fm, MessageDialog.class.toString());
	}

	/**
	 * Every key is written, even null ones; a null title or label reads back as null and
	 * buildDialog skips it.
	 */
	static Bundle buildArguments(final int facebookSession, String title, final String negativeBtn,
			final String neutralBtn, final String positiveBtn, final String text, final String custData,
			final Parcelable custDataParcable, boolean hasRedNegativeBtn, boolean isAutodismiss) {
		final Bundle args = new Bundle();
		args.putInt(BaseDialogFragment.feedbackCode, facebookSession);
		args.putString("title_key", title);
		args.putString(KEY_MSG, text);
		args.putString("KEY_BTN_POSITIVE", positiveBtn);
		args.putString("KEY_BTN_NEUTRAL", neutralBtn);
		args.putString("KEY_BTN_NEGATIVE", negativeBtn);
		args.putBoolean("KEY_HAS_RED_NEGATIVE_BTN", hasRedNegativeBtn);
		args.putString(KEY_DATA, custData);
		args.putParcelable(KEY_CUST_DATA, custDataParcable);
		args.putBoolean("KEY_BTN_AUTO_DISMISS", isAutodismiss);
		return args;
	}

	protected AlertDialog buildDialog() {
		// Expects arguments to be set, as each factory here does; getArguments() is not
		// null-checked.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
		final Bundle args = getArguments();
		final String title = args.getString("title_key");

		if (!TextUtils2.isBlank(title)) {
			builder.setTitle(title);
		}

		final String posBtn = args.getString("KEY_BTN_POSITIVE");

		if (!TextUtils2.isBlank(posBtn)) {
			builder.setPositiveButton(posBtn, new MessageDialogPositiveListener(this));
		}

		final String negBtn = args.getString("KEY_BTN_NEGATIVE");

		if (!TextUtils2.isBlank(negBtn)) {
			builder.setNegativeButton(negBtn, new MessageDialogNegativeListener(this));
		}

		final String neutralBtn = args.getString("KEY_BTN_NEUTRAL");

		if (!TextUtils2.isBlank(neutralBtn)) {
			final MessageDialogNeutralListener neutralListener = new MessageDialogNeutralListener(this);
			builder.setNeutralButton(neutralBtn, neutralListener);
		}

		builder.setMessage(args.getString(KEY_MSG));

		AlertDialog alertDialog = builder.create();

		// The buttons can only be fetched once the dialog is shown, so styling waits for onShow.
		alertDialog.setOnShowListener(new MessageDialogShowListener(this, alertDialog));
		return alertDialog;
	}

	/**
	 * Gives all three buttons a transparent background, then, only when a Context is attached,
	 * sets their text from colour state lists so the pressed and disabled states differ.
	 */
	public final void styleButtons(AlertDialog alertDialog) {
		final Button posBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

		posBtn.setBackgroundColor(Color.TRANSPARENT);

		final Button neutBtn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

		neutBtn.setBackgroundColor(Color.TRANSPARENT);
		final Button negBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

		negBtn.setBackgroundColor(Color.TRANSPARENT);

		Context context = getContext();

		if (context != null) {
			final ColorStateList colors = ContextCompat.getColorStateList(context,
					R.drawable._txt_icon_green_color);

			// getBoolean returns false when the key is missing, as in presentSimple.
			if (getArguments() != null && getArguments().getBoolean("KEY_HAS_RED_NEGATIVE_BTN")) {
				final ColorStateList red = ContextCompat.getColorStateList(context,
						R.drawable._txt_icon_destructive_color);

				negBtn.setTextColor(red);
			} else {
				negBtn.setTextColor(colors);
			}

			neutBtn.setTextColor(colors);
			posBtn.setTextColor(colors);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return null;
	}
}
