/*
 * Closes the user message dialog when its back button is tapped, without sending anything to a
 * listener.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class UserMessageBackClickListener implements View.OnClickListener {
    private final UserMessageDialog fragment;

    public UserMessageBackClickListener(UserMessageDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.dismiss();
    }
}
