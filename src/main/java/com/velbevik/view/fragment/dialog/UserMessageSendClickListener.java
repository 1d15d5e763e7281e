/*
 * Sends the typed message and the dialog's extra to a listener, then closes the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;
import android.widget.EditText;

final class UserMessageSendClickListener implements View.OnClickListener {
    private final UserMessageDialog fragment;
    private final EditText messageField;

    public UserMessageSendClickListener(UserMessageDialog fragment, EditText messageField) {
        this.fragment = fragment;
        this.messageField = messageField;
    }

    @Override
    public void onClick(View view) {
        // The parent fragment is tried before the activity, so only one listener is called; if
        // neither implements UserMessageListener the text is dropped, yet the dialog still closes.
        if (fragment.getParentFragment() instanceof UserMessageDialog.UserMessageListener)
            ((UserMessageDialog.UserMessageListener) fragment.getParentFragment())
                    .onMessageSent(messageField.getText().toString(), fragment.getArguments().getInt("facebook-session"));
        else if (fragment.getActivity() instanceof UserMessageDialog.UserMessageListener)
            ((UserMessageDialog.UserMessageListener) fragment.getActivity())
                    .onMessageSent(messageField.getText().toString(), fragment.getArguments().getInt("facebook-session"));
        fragment.dismiss();
    }
}
