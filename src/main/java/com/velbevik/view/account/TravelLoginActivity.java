package com.velbevik.view.account;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.ActivityNavigator;
import com.velbevik.http.HttpResponse;
import com.velbevik.view.account.login.Auth0LoginFragment;
import com.velbevik.view.account.login.AzureHybridLoginFragment;
import com.velbevik.view.account.login.AzureLoginFragment;
import com.velbevik.view.account.login.BookingLoginFragment;
import com.velbevik.view.account.login.MergeBookingLoginFragment;
import com.velbevik.view.account.login.BranchLoginFragment;
import com.velbevik.view.account.login.HybridLoginFragment;
import com.velbevik.view.account.login.LoginBaseFragment;
import com.velbevik.view.account.login.MtripLoginFragment;
import com.velbevik.view.account.login.OktaLoginFragment;
import com.velbevik.view.fragment.auth.TripNotFoundHelper;
import com.tahiti.R;

/**
 * The login screen. "MODE_KEY" picks the form: the trip-import modes get the booking-reference
 * form. Any other mode gets the form of the login mode named by "login_mode", one of the login
 * types that verify_user_login and get_user_login_mode know, and the email and password form when
 * none is named. A successful login restarts the app from the splash screen; an imported trip
 * opens the trip list, which loads it.
 */
public class TravelLoginActivity extends BaseLoginActivity implements LoginBaseFragment.Callback {

	@Override
	public void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		setContentView(R.layout.travel_login_activity);
		// A recreated screen keeps the form the fragment manager restored.
		if (savedInstanceState == null) {
			showLoginForm();
		}
	}

	private void showLoginForm() {
		// -1 marks a missing mode.
		int mode = getIntent().getIntExtra("MODE_KEY", -1);
		// 48974686 (mtrip://import_trip) and 48976 (the trip list's import button) import a trip.
		Fragment form = (mode == 48974686 || mode == 48976) ? new MergeBookingLoginFragment() : loginModeForm(getIntent().getStringExtra("login_mode"));
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, form).commit();
	}

	private static Fragment loginModeForm(String loginMode) {
		if ("okta".equalsIgnoreCase(loginMode)) {
			return new OktaLoginFragment();
		} else if ("msal".equalsIgnoreCase(loginMode)) {
			return new AzureLoginFragment();
		} else if ("msal_hybrid".equalsIgnoreCase(loginMode)) {
			return new AzureHybridLoginFragment();
		} else if ("hybrid".equalsIgnoreCase(loginMode)) {
			return new HybridLoginFragment();
		} else if ("booking_id".equalsIgnoreCase(loginMode)) {
			return new BookingLoginFragment();
		} else if ("auth0".equalsIgnoreCase(loginMode)) {
			return new Auth0LoginFragment();
		} else if ("branch".equalsIgnoreCase(loginMode)) {
			return new BranchLoginFragment();
		}
		return new MtripLoginFragment();
	}

	@Override
	public void exitFlow() {
		finish();
	}

	/**
	 * The form has already switched to its password step; the screen stays as it is.
	 */
	@Override
	public void onLoginFailed() {
	}

	@Override
	public void onLoginResult(HttpResponse<Object> response) {
		if (isFinishing()) {
			return;
		}
		if (response != null && response.hasStatus(220)) {
			ActivityNavigator.openLoadVoyage(true, this);
		} else if (response != null && response.isOk()) {
			ActivityNavigator.openSplashScreen(this);
		} else if (response != null && response.hasStatus(230)) {
			// A booking login the server accepted without a trip, as the email forms show theirs.
			TripNotFoundHelper.show("", 230, getSupportFragmentManager(), this);
		} else {
			showAlert(R.string.Authentication_failed, R.string.Please_retry);
		}
	}

	/**
	 * Starts over with an empty form.
	 */
	@Override
	public void onResetLogin() {
		showLoginForm();
	}
}
