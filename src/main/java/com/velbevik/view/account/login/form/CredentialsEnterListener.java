/*
 * Starts the login button's waiting task when the keyboard's send action fires on the password
 * field. It returns true only for IME_ACTION_SEND, so other keyboard actions keep their default
 * handling.
 */
package com.velbevik.view.account.login.form;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velbevik.view.component.police.WaitingButton;

final class CredentialsEnterListener implements TextView.OnEditorActionListener
{
    private final WaitingButton button;

    public CredentialsEnterListener(WaitingButton loginBtn)
    {
        button = loginBtn;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent key)
    {
        boolean consumed = false;
        // CredentialsForm sets IME_ACTION_SEND on the password field, which makes this branch
        // reachable.
        if (actionId == EditorInfo.IME_ACTION_SEND)
        {
            button.startWaiting(false);
            consumed = true;
        }
        return consumed;
    }
}
