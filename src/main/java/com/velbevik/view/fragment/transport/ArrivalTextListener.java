/*
 * Forwards each edit of the autocomplete field it is attached to, with its current Editable, to
 * the held fragment's onArrivalTextChanged handler.
 */
package com.velbevik.view.fragment.transport;

import android.text.Editable;

import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

final class ArrivalTextListener implements EditTextAutoCompleteTVMtrip.TextChangeListener {
    private final AddTransportFragment fragment;

    public ArrivalTextListener(AddTransportFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public final void onEditableChanged(Editable destText) {
		fragment.onArrivalTextChanged(destText);
	}
}
