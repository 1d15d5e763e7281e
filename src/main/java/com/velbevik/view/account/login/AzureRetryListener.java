/*
 * Click handler that returns an AzureLoginFragment to email-only entry: it clears
 * passwordRequired, shows only the email field, calls onResetLogin on the callback and relabels
 * the button Next.
 */
package com.velbevik.view.account.login;

import android.view.View;

import com.tahiti.R;

final class AzureRetryListener implements View.OnClickListener {
	private final AzureLoginFragment fragment;

	public AzureRetryListener(AzureLoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {		
		fragment.loginHelper.passwordRequired = false;		
		fragment.loginHelper.showEmailOnly();
		
		fragment.getCallback().onResetLogin();
		fragment.loginButton.setText(R.string.Next);
	}	
}
