package com.velbevik.view.fragment.transport;

import android.text.Editable;

import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

/**
 * Sends every edit of the first autocomplete field, with its current text, to the fragment's
 * departure handler.
 */
final class AutoCompleteTextListener implements EditTextAutoCompleteTVMtrip.TextChangeListener {
    private final AddTransportFragment fragment;

    public AutoCompleteTextListener(AddTransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onEditableChanged(Editable uppertext) {
        fragment.onDepartureTextChanged(uppertext);
    }
}
