/*
 * Offers email-and-password login and booking-detail login on one screen, and chooses between them
 * by whether credentials were entered. isReady validates the credentials form when it has
 * credentials and the booking form otherwise. doInBackground builds the matching request, and
 * onResult re-enables all inputs and sends each response to the callback. The booking form is
 * prefilled from the profile once the task is set.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.http.HttpResponse;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.login.form.BookingFormHolder;
import com.velbevik.view.account.login.form.CredentialsForm;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

public class HybridLoginFragment extends LoginBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_login_hybrid, container, false);
	}
	
	private WaitingButton loginButton;
	private BookingFormHolder authHelper;
	private CredentialsForm loginHelper;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		loginButton = view.findViewById(R.id.waitingLoginHybridBtn);
		authHelper = new BookingFormHolder(loginButton, view);
		// Passes true where the Azure fragments pass false and then call showEmailOnly.
		loginHelper = new CredentialsForm(true, loginButton, view);
		
		loginButton.setWaitingTask(new WaitingButton.WaitingTask() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onResult(Object response) {
				HttpResponse<String> httpResponse = (HttpResponse<String>) response;
				// The button, groups and fields are all re-enabled before the callback runs,
				// whatever the status.
				loginButton.setEnabled(true);
				loginHelper.enableGroups();
				authHelper.enableFields();
				getCallback().onLoginResult(httpResponse.copyAsObject());
				return false;
			}

			@Override
			public boolean isReady() {				
				// Entered credentials take precedence; the booking form is validated only when
				// they are absent.
				if (loginHelper.hasCredentials()) {
					if (!loginHelper.validate((BaseMtripActivity) getActivity())) {
						return false;
					}
				} else if (!authHelper.validate((BaseMtripActivity) getActivity())) {
					return false;
				}
				return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}
			
			@Override
			public void onPreExecute() {
				// The button is disabled along with the fields and re-enabled in onResult.
				loginButton.setEnabled(false);
				authHelper.disableFields();
				loginHelper.disableGroups();
			}

			@Override
			public Object doInBackground() {
				// This check has to match the one in isReady so that the validated form is the one
				// submitted.
				if (loginHelper.hasCredentials()) {
					return loginHelper.buildLoginRequest(getContext());
				} else {
					return authHelper.buildRequest(getContext());
				}
			}
		});
		
		authHelper.fillFromProfile(getContext());
	}

	@Override
	public final String getLoginType() {
		return loginHelper.getEmail();
	}	
	
	@Override
	public final void setButtonEnabled(boolean enabled) {
		authHelper.setEnabled(enabled);
		loginHelper.setGroupsEnabled(enabled);
		loginButton.setEnabled(enabled);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// authHelper is cleared but not nulled, unlike loginHelper.
		authHelper.clearFields();
		loginButton = null;
		loginHelper.clear();
		loginHelper = null;
	}
}
