/*
 * Starts the given WaitingButton's task when the keyboard's send action fires on the merge form's
 * reference field, and marks that action consumed; other actions are left to the editor's default
 * handling.
 */
package com.velbevik.view.account.login.form;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velbevik.view.component.police.WaitingButton;

final class MergeEnterListener implements TextView.OnEditorActionListener
{
    private final WaitingButton button;

    public MergeEnterListener(WaitingButton bookingBtn)
    {
        button = bookingBtn;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent key)
    {
        boolean consumed = false;
        if (actionId == EditorInfo.IME_ACTION_SEND)
        {
            button.startWaiting(false);
            consumed = true;
        }
        return consumed;
    }
}
