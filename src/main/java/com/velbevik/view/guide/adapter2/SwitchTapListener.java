/*
 * Forwards a tap on the switch to OnRefreshListener.onRefresh and does nothing when the listener
 * is null.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnRefreshListener;

final class SwitchTapListener implements View.OnClickListener {
	private final OnRefreshListener holder;

	public SwitchTapListener(final OnRefreshListener holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		if (holder != null) {
			holder.onRefresh();
		}
	}
}
