/*
 * Handles a click on the email field's clean button by returning the Okta form to its email-only
 * first step: no password required, password group hidden, the callback told to reset, and the
 * button labelled Next.
 */
package com.velbevik.view.account.login;

import android.view.View;

import com.tahiti.R;

final class OktaResetClickListener implements android.view.View.OnClickListener
{
    private final OktaLoginFragment fragment;

    public OktaResetClickListener(OktaLoginFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        fragment.credentials.passwordRequired = false;
        fragment.credentials.showEmailOnly();
        fragment.getCallback().onResetLogin();
        fragment.loginButton.setText(R.string.Next);
    }
}
