/*
 * Clears the venue's UTC-offset tag when the venue text becomes blank, so an old offset is not
 * saved, and then refreshes the host's validate state.
 */
package com.velbevik.view.fragment.travel.additem;

import android.text.Editable;

import com.velbevik.tools.CommonUtils;

final class EditableChangeListener implements com.velbevik.view.component.EditTextAutoCompleteTVMtrip.TextChangeListener {

    private final AddTravelItemFragment fragment;
    public EditableChangeListener(AddTravelItemFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEditableChanged(Editable s) {
        if (CommonUtils.isBlank(s))
            fragment.venueInput.setTag(null);
        fragment.updateButtonState();
    }
}
