/*
 * Click handler that only asks the held AddTransportFragment to refresh its save state; it starts
 * no save task itself.
 */
package com.velbevik.view.fragment.transport;

import android.view.View;

final class ValidateClickListener implements View.OnClickListener {
    private final AddTransportFragment fragment;

    public ValidateClickListener(AddTransportFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public final void onClick(View v) {
		fragment.refreshSaveState();
	}

}
