package com.velbevik.view.fragment.transport;

import android.view.View;

/**
 * Click handler that hands the held fragment to the static reset.
 */
final class ResetClickListener implements View.OnClickListener {
    private final AddTransportFragment fragment;

    public ResetClickListener(AddTransportFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public final void onClick(View v) {
		AddTransportFragment.reset(fragment);
	}

}
