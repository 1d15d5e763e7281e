/*
 * Click listener for the registration form's privacy-policy text; it holds a reference to that
 * fragment.
 */
package com.velbevik.view.fragment.login;

import android.view.View;

/**
 * Privacy Policy
 */
final class PrivacyPolicyClickListener implements View.OnClickListener {

    private final RegisterGuideFragment fragment;

    public PrivacyPolicyClickListener(RegisterGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
    }
}
