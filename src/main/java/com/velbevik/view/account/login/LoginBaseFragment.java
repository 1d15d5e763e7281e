/*
 * Base for the login fragments: each must report a login type and toggle its inputs, and results
 * go to a Callback found on the parent fragment or the activity.
 */
package com.velbevik.view.account.login;

import com.velbevik.http.HttpResponse;
import com.velbevik.view.fragment.MtripBaseFragment;

public abstract class LoginBaseFragment extends MtripBaseFragment {
	/**
	 * The parent fragment is preferred over the activity, and null comes back when neither
	 * implements Callback.
	 */
	protected final Callback getCallback() {
		if (getParentFragment() instanceof LoginBaseFragment.Callback) {			
			return (LoginBaseFragment.Callback) getParentFragment();
		}
		
		if (getActivity() instanceof LoginBaseFragment.Callback) {
			return (LoginBaseFragment.Callback) getActivity();
		}
		
		return null;
	}

	public abstract void setButtonEnabled(boolean enabled);
	public abstract String getLoginType();
	
	public static interface Callback {
		void onLoginFailed();
		void onLoginResult(HttpResponse<Object> response);
		void onResetLogin();
	}
}
