/*
 * Forwards a row tap to OnRefreshListener.onRefresh; when the listener is null, the tap does
 * nothing.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnRefreshListener;

final class RowTapListener implements View.OnClickListener {
	private final OnRefreshListener holder;

	public RowTapListener(final OnRefreshListener holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		if (holder != null) {
			holder.onRefresh();
		}
	}
}
