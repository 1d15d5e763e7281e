package com.velbevik.view.account;

/**
 * Hears the steps of a login, a logout or an authentication started through AppSettings. Every
 * step does nothing by default; a listener overrides the ones it cares about.
 */
public abstract class AccountCallback {

	/** A login has started. */
	public void onLoginStart() {
	}

	/** The login is done and stored. */
	public void onLoginDone() {
	}

	/** A logout has started. */
	public void onLogoutStart() {
	}

	/** The logout is done and the user data is removed. */
	public void onLogoutDone() {
	}

	/** Nobody is logged in: the login choices are about to open. */
	public void onAuthenticationRequired() {
	}

	/** A login asked for by onAuthenticationRequired is now stored. */
	public void onAuthenticated() {
	}
}
