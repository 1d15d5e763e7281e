/*
 * Passes each click to EditTextMtrip.handleCleanClick, with the EditTextMtrip given at
 * construction and the clicked view.
 */
package com.velbevik.view.component;

import android.view.View;

final class EditTextClickListener implements View.OnClickListener {

    private final EditTextMtrip editText;

    public EditTextClickListener(EditTextMtrip editText) {
        this.editText = editText;
    }

    @Override
    public final void onClick(View v) {
        EditTextMtrip.handleCleanClick(editText, v);
    }
}
