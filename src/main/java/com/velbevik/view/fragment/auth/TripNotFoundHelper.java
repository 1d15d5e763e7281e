/*
 * Shows an Authentication failed message dialog saying no trip matches the given email, with the
 * error code added on its own line.
 */
package com.velbevik.view.fragment.auth;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.tahiti.R;

public final class TripNotFoundHelper {

	public static void show(String email, int errCode, FragmentManager supportFragmentManager, Context context) {

		String errorMessage = context.getString(R.string.Authentication_failed);
		String okText = context.getString(R.string.OK);

		String customMessage = context.getString(R.string.We_are_unable_to_find_a_trip_against_your_email_address__STRING___please_contact_your_specialist__, TextUtils2.emptyIfNull(email));
		// For example errCode 7 adds a line reading (7); emptyIfNull has already kept a null email
		// from reaching the format call.
		customMessage += "\n(" + errCode + ")";

		MessageDialog.presentSimple(errorMessage, okText, customMessage, supportFragmentManager);
	}
}
