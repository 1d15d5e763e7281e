package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Click handler that has the held fragment toggle its same-as-pick-up switch.
 */
final class ResetClickListener implements View.OnClickListener {
    private final AddTransportFragment fragment;

    public ResetClickListener(AddTransportFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public final void onClick(View v) {
		fragment.toggleSameAsPickUp();
	}

}
