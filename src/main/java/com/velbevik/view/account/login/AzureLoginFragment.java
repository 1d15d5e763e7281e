/*
 * Signs in with an email through Azure. It first asks the server how the email should
 * authenticate, then runs either an MSAL sign-in or an email-and-password login. buildResponse
 * tries a stored MSAL token first, then entered credentials, and otherwise calls AzureConfigApi; a
 * 215 answer triggers the MSAL sign-in, whose token is stored on the button under
 * com_msal_key_token. The static getMsalKeyToken and hasMsalToken read that tag and are shared
 * with AzureHybridLoginFragment, and AzureRetryListener resets the form and the callback.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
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
import com.velbevik.view.account.login.form.CredentialsForm;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.auth.TripNotFoundHelper;
import com.tahiti.R;

public class AzureLoginFragment extends LoginBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_login_azure_row, container, false);
	}
	
	/**
	 * Package-visible, like loginHelper, so AzureRetryListener can reset the form and relabel the
	 * button.
	 */
	WaitingButton loginButton;
	CredentialsForm loginHelper;
	
	private Tag networkHelper = new Tag() {
	};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loginButton = view.findViewById(R.id.waitingLoginAzureBtn);

		loginHelper = new CredentialsForm(false, loginButton, view);
		loginHelper.showEmailOnly();
		loginHelper.setCleanListener(new AzureRetryListener(this));
		
		loginButton.setWaitingTask(new WaitingButton.WaitingTask() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onResult(Object response) {
				HttpResponse<String> httpResponse = (HttpResponse<String>) response;
				loginHelper.enableGroups();
				// 215 comes back when buildResponse started the MSAL sign-in, so the button keeps
				// its progress state instead of ending loading.
				if (httpResponse != null && httpResponse.hasStatus(215)) {
					// keep the button in its loading state
					loginButton.setAutoEndLoading(false);
					loginButton.showProgress();
					return false;
				} else if (hasMsalToken(loginButton) || loginHelper.hasCredentials()) {
					// we have credentials
					if (!httpResponse.isAccepted() && !httpResponse.isNonAuthoritative()) {
						// Any response other than accepted or non-authoritative, success or
						// failure, is handed to the callback.
						getCallback().onLoginResult(httpResponse.copyAsObject());
						return false;
					}
					// Accepted and non-authoritative responses on a credentials path open the
					// trip-not-found dialog with code 4.
					TripNotFoundHelper.show(loginHelper.getEmail(), 4, getFragmentManagerOrNull(), getContext());
					return false;
				} else if (httpResponse != null && httpResponse.hasStatus(218)) {
					// On 218 the form switches to password entry, and the callback hears
					// onLoginFailed before the button is relabeled Log in.
					loginHelper.enablePasswordLogin();
					getCallback().onLoginFailed();					
					loginButton.showContent();
					loginButton.setText(R.string.Log_in);
					return false;
				}

				loginButton.showContent();
				// The remaining cases, including 203 from a failed MSAL sign-in, show the
				// trip-not-found dialog with the response code, or with 3 for a null response.
				TripNotFoundHelper.show(loginHelper.getEmail(), (httpResponse != null ? httpResponse.code : 3), getFragmentManagerOrNull(), getContext());
				return false;
			}
			
			@Override
			public boolean isReady() {
				// A stored token skips form validation.
				if (hasMsalToken(loginButton)) {
					return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
				}
				if (!loginHelper.validate((BaseMtripActivity) getActivity())) {
					return false;
				}
				if (!loginHelper.validateEmail((BaseMtripActivity) getActivity())) {
					return false;
				}
				return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}
			
			@Override
			public void onPreExecute() {
				// The groups stay disabled until onResult calls enableGroups.
				loginHelper.disableGroups();
			}
			
			@Override
			public Object doInBackground() { return buildResponse(); }
			
			private HttpResponse<String> buildResponse() {
				if (hasMsalToken(loginButton)) {
					HttpResponse<String> response = new HttpResponse<String>();
					response.code = UserAccountApi.loginWithAzure(loginHelper.getEmail(), getMsalKeyToken(loginButton),
							SuggestionDao.getInstance(getContext()), getContext());
					return response;
				} else if (loginHelper.hasCredentials()) {
					return loginHelper.buildLoginRequest(getContext());
				}
				
				// With neither a token nor credentials, look up the Azure configuration for the
				// entered email.
				HttpResponse<String> response = AzureConfigApi.getAzureConnectInfo(loginHelper.getEmail(), getContext());
				if (response != null && response.hasStatus(215)) {
					try {
						getContext();
						Tag helper = networkHelper;
						// The MSAL sign-in for the config the server gave; its token comes back
						// in the button tag.
						loginButton.setTag(R.string.com_msal_key_token, SignInService.signIn("msal", getActivity()));
					}
					catch (Exception e) {
						ExceptionReporter.logException(e, false);
						// A thrown MSAL sign-in is logged and the status rewritten to 203, so
						// onResult does not hold the spinner.
						response.code = 203;
					}
				}
				return response;
			}
		});
	}

	@Override
	public final String getLoginType() {
		return loginHelper.getEmail();
	}
	
	/**
	 * Reads the token tag of any view as a string; hasMsalToken treats a blank result as no token.
	 */
	public static String getMsalKeyToken(View view) {
		return TextUtils2.toStringOrEmpty(view.getTag(R.string.com_msal_key_token));
	}
	
	/**
	 * True only when the tag holds a non-blank token; both Azure fragments use this to choose the
	 * token path.
	 */
	public static boolean hasMsalToken(View view) {
		return !TextUtils2.isBlank(getMsalKeyToken(view));
	}
	
	@Override
	public final void setButtonEnabled(boolean enabled) {
		loginHelper.setGroupsEnabled(enabled);
		loginButton.setEnabled(enabled);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The form is cleared before the references are dropped, because the retry listener and
		// the task reach these fields through the fragment.
		loginHelper.clear();
		loginHelper = null;
		loginButton = null;
		networkHelper = null;
	}

}
