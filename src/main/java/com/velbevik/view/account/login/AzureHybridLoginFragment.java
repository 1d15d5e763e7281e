/*
 * Combines three login paths behind one WaitingButton: a booking form, an email or
 * email-and-password form, and an MSAL token found through the Azure config lookup. buildResponse
 * picks a path in a fixed order: a filled booking form, then a stored MSAL token, then entered
 * credentials, and otherwise the Azure config request for the email. When that request returns
 * 215, the MSAL sign-in runs and its token is kept in the button tag under com_msal_key_token, and
 * onResult keeps the button spinning. HybridRetryListener and the email watcher switch the form
 * between email-only and password entry.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.AzureConfigApi;
import com.velbevik.api.UserAccountApi;
import com.velbevik.common.Tag;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.signin.SignInService;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.account.login.form.BookingFormHolder;
import com.velbevik.view.account.login.form.CredentialsForm;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.auth.TripNotFoundHelper;
import com.tahiti.R;

public class AzureHybridLoginFragment extends LoginBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_login_azure_hybrid_row, container, false);
	}
	
	private WaitingButton loginButton;
	/**
	 * Package-visible so HybridRetryListener can reset passwordRequired and return the form to
	 * email-only entry.
	 */
	CredentialsForm loginHelper;
	private BookingFormHolder authHelper;
	private Tag networkHelper = new Tag() {
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loginButton = view.findViewById(R.id.waitingLoginAzureHybridBtn);

		loginHelper = new CredentialsForm(false, loginButton, view);
		loginHelper.showEmailOnly();
		// The clean listener returns the form to email-only entry; see HybridRetryListener.
		loginHelper.setCleanListener(new HybridRetryListener(this));
		
		authHelper = new BookingFormHolder(loginButton, view);
		
		loginButton.setWaitingTask(new WaitingButton.WaitingTask() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onResult(Object response) {
				// onDestroy nulls these fields, so a result that arrives after destruction is
				// dropped here.
				if (loginHelper == null || authHelper == null || loginButton == null) {
					return false;
				}
				HttpResponse<String> httpResponse = (HttpResponse<String>) response;
				authHelper.enableFields();
				loginHelper.enableGroups();
				
				// 215 comes from the Azure config lookup in the case where buildResponse started
				// the MSAL sign-in, so the spinner is held instead of ending.
				if (httpResponse != null && httpResponse.hasStatus(215)) {
					// keep the button in its loading state
					loginButton.setAutoEndLoading(false);
					loginButton.showProgress();
					return false;
				} else if (AzureLoginFragment.hasMsalToken(loginButton) || loginHelper.hasCredentials() || authHelper.isFilled()) {
					// we have credentials
					if (!httpResponse.isAccepted() && !httpResponse.isNonAuthoritative()) {
						// Any other response on a credentials path, success or failure, goes to
						// the parent callback as an Object response.
						getCallback().onLoginResult(httpResponse.copyAsObject());
						return false;
					}
					// An accepted or non-authoritative response on a credentials path is not
					// passed to the callback; the trip-not-found dialog opens with code 4 instead.
					TripNotFoundHelper.show(loginHelper.getEmail(), 4, getFragmentManagerOrNull(), getContext());
					return false;
				} else if (httpResponse != null && httpResponse.hasStatus(218)) {
					// 218 switches the form to password entry and relabels the button Log in, so
					// the next attempt takes the credentials path.
					loginHelper.enablePasswordLogin();
					loginButton.showContent();
					loginButton.setText(R.string.Log_in);
					return false;
				}

				loginButton.showContent();
				// Reached when there are no credentials and the status is neither 215 nor 218; a
				// null response is reported with code 3.
				TripNotFoundHelper.show(loginHelper.getEmail(), (httpResponse != null ? httpResponse.code : 3), getFragmentManagerOrNull(), getContext());
				return false;
			}
			
			@Override
			public boolean isReady() {
				// A stored MSAL token needs no form validation, only a network check.
				if (AzureLoginFragment.hasMsalToken(loginButton)) {
					return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
				}
				if (authHelper.isFilled()) {
					if (!authHelper.validate((BaseMtripActivity) getActivity())) {
						return false;
					}
					return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
				}
				// passwordRequired decides between full credential validation and email-only
				// validation.
				if (loginHelper.passwordRequired) {
					if (!loginHelper.validate((BaseMtripActivity) getActivity())) {
						return false;
					}
				} else {
					if (!loginHelper.validateEmail((BaseMtripActivity) getActivity())) {
						return false;
					}
				}
				return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}
			
			@Override
			public void onPreExecute() {
				// The fields stay disabled until onResult re-enables them.
				authHelper.disableFields();
				loginHelper.disableGroups();
			}
			
			@Override
			public Object doInBackground() { return buildResponse(); }
			
			private HttpResponse<String> buildResponse() {
				HttpResponse<String> response;
				// A filled booking form takes precedence over both a stored token and entered
				// credentials.
				if (authHelper.isFilled()) {
					response = authHelper.buildRequest(getContext());
				} else if (AzureLoginFragment.hasMsalToken(loginButton)) {
					response = new HttpResponse<String>();
					response.code = UserAccountApi.loginWithAzure(loginHelper.getEmail(), AzureLoginFragment.getMsalKeyToken(loginButton),
							SuggestionDao.getInstance(getContext()), getContext());
				} else if (loginHelper.hasCredentials()) {
					response = loginHelper.buildLoginRequest(getContext());
				} else {
					// With no token and no credentials, ask the server how this email should sign
					// in with Azure.
					response = AzureConfigApi.getAzureConnectInfo(loginHelper.getEmail(), getContext());
					
					if (response != null && response.hasStatus(215)) {
						try {
							getContext();
							Tag helper = networkHelper;
							// The MSAL sign-in for the config the server gave; its token comes
							// back in the button tag.
							loginButton.setTag(R.string.com_msal_key_token, SignInService.signIn("msal", getActivity()));
						}
						catch (Exception e) {
							ExceptionReporter.logException(e, false);
							// A thrown MSAL sign-in is logged without rethrowing, and the status
							// is rewritten to 203. onResult then falls through to the
							// trip-not-found dialog with 203 rather than holding the spinner for
							// 215.
							response.code = 203;
						}
					}
				}
				return response;
			}
		});

		loginHelper.addEmailWatcher(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// The button reads Next while only an email is needed, and Log in when the email
				// is empty or a password is required.
				if (!TextUtils2.isEmpty(s) && !loginHelper.passwordRequired) {
					loginButton.setText(R.string.Next);
					return;
				}
				loginButton.setText(R.string.Log_in);
			}
		});
	}

	@Override
	public final String getLoginType() {
		// The entered email serves as the login type.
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
		// Both forms are cleared before their references are dropped; onResult checks these fields
		// for null afterward.
		loginHelper.clear();
		loginHelper = null;
		authHelper.clearFields();
		authHelper = null;
		loginButton = null;
		networkHelper = null;
	}
}
