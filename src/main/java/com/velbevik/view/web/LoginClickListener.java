package com.velbevik.view.web;

import android.view.View;

/**
 * The prompt's login button: tells the host that the prompt is done, then closes it.
 */
final class LoginClickListener implements View.OnClickListener {

    private final LoginPromptDialog dialog;

    public LoginClickListener(LoginPromptDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.notifyDismissed();
        dialog.dismiss();
    }
}
