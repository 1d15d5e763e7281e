/*
 * Forwards every click on the view it is set on to the fragment's openRideShare method.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class ClickForwarder implements View.OnClickListener {

	private final TransportInfoFragment fragment;

	public ClickForwarder(TransportInfoFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		
		fragment.openRideShare();
	}
}
