/*
 * Runs an Auth0 sign-in from a single WaitingButton and checks the resulting token with the
 * account API. onPreExecute stores the token from SignInService in the button's plain tag.
 * doInBackground reads it back and passes it to UserAccountApi.verifyLogin. onResult forwards the
 * response to the parent callback unless it carries code 50550. The button tag is the only state
 * these steps share, and clearLoginTag resets it after each non-null result that arrives while the
 * activity is alive.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.api.UserAccountApi;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpResponse;
import com.velbevik.signin.SignInService;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

public class Auth0LoginFragment extends LoginBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_login_auth0_fragment, container, false);
	}
	
	/**
	 * Set in onViewCreated and nulled in onDestroy; clearLoginTag checks it for null before
	 * touching it.
	 */
	protected WaitingButton loginButton;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		loginButton = view.findViewById(R.id.waitingLoginAuth0LoginBtn);
		loginButton.setWaitingTask(new WaitingButton.WaitingTask() {
			@Override
			public boolean onResult(Object response) {
				@SuppressWarnings("unchecked")
				HttpResponse<Object> httpResponse = (HttpResponse<Object>) response;
				// A result that arrives after the activity is gone, or a null result, is dropped
				// without clearing the tag.
				if (isActivityGone() || httpResponse == null) {
					return false;
				}				
				
				if (!httpResponse.hasStatus(50550)) {
					if (httpResponse.isOk()) {
						getCallback().onLoginResult(httpResponse);
					} else {
						getCallback().onLoginResult(httpResponse);
					}
				}
				clearLoginTag();
				return false;
			}

			@Override
			public boolean isReady() {
				// A network check is the only gate here, since this login has no form fields to
				// validate.
				return ensureNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}

			@Override
			public void onPreExecute() {
				// The Auth0 sign-in; its token is the button's plain tag.
				loginButton.setTag(SignInService.signIn("auth0", getActivity()));
			}

			@Override
			public Object doInBackground() {
				String encryptedToken = TextUtils2.toStringOrEmpty(loginButton.getTag());
				// A blank tag means the sign-in produced no token; code 50550 marks that case so
				// onResult skips the callback and only clears the tag.
				if (TextUtils2.isBlank(encryptedToken)) {
					HttpResponse<Object> response = new HttpResponse<Object>();
					response.code = 50550;
					return response;
				}
				HttpResponse<String> response = new HttpResponse<String>();
				
				// Every credential argument except the login type and the token is an empty
				// string, and -1 is passed as the numeric argument; the returned code becomes the
				// response status.
				response.code = UserAccountApi.verifyLogin("", "", "", "", "", "", "", "", "auth0", encryptedToken, null, "", -1, SuggestionDao.getInstance(getContext()), (BaseMtripActivity) getActivity());
				
				return response;
			}
		});
	}
	
	/**
	 * Resets the token tag so a later attempt cannot reuse an earlier token; skipped once the
	 * activity is gone or onDestroy has nulled the button.
	 */
	public final void clearLoginTag() {
		if (!isActivityGone() && loginButton != null) {
			loginButton.setTag("");
		}
	}

	@Override
	public final void setButtonEnabled(boolean enabled) {
		loginButton.setEnabled(enabled);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		loginButton = null;
	}
	
	@Override
	public final String getLoginType() {
		return "";
	}
}
