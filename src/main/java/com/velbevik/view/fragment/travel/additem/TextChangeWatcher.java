/*
 * Recomputes the host's validate state after every edit of the title; LoadActivityTask attaches it
 * once the form has been filled or found to be new.
 */
package com.velbevik.view.fragment.travel.additem;

import android.text.Editable;
import android.text.TextWatcher;

final class TextChangeWatcher implements TextWatcher {
    final AddTravelItemFragment fragment;
    TextChangeWatcher(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.updateButtonState();
    }
}
