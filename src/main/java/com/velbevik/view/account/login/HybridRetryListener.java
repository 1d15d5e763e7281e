/*
 * Click handler that returns an AzureHybridLoginFragment's credentials form to email-only entry by
 * clearing passwordRequired. Unlike AzureRetryListener, it neither notifies the callback nor
 * relabels the button.
 */
package com.velbevik.view.account.login;

import android.view.View;

final class HybridRetryListener implements View.OnClickListener {
	private final AzureHybridLoginFragment fragment;

	public HybridRetryListener(AzureHybridLoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.loginHelper.passwordRequired = false;		
		fragment.loginHelper.showEmailOnly();
	}
}
