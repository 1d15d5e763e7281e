/*
 * Relays focus changes to EditTextMtrip.handleFocusChange with the stored EditTextMtrip and the
 * new focus flag. The view that changed focus is not passed on.
 */
package com.velbevik.view.component;

import android.view.View;

final class EditTextFocusListener implements View.OnFocusChangeListener {

    private final EditTextMtrip editText;


    public EditTextFocusListener(EditTextMtrip editText) {
        this.editText = editText;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        EditTextMtrip.handleFocusChange(editText, hasFocus);
    }
}
