/*
 * Tap handler for ClickableRowHolder that passes the holder's rowKey, taken from item.groupIndex
 * on the last bind, to onSelect. A null listener makes taps do nothing.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnSelectListener;

final class RowClickListener implements View.OnClickListener {
	private final ClickableRowHolder holder;
	private final OnSelectListener listener;

	public RowClickListener(final ClickableRowHolder holder, final OnSelectListener listener) {
		this.holder = holder;
		this.listener = listener;
	}

	@Override
	public void onClick(final View v) {
		if (listener != null) {
			listener.onSelect(holder.rowKey);
		}
	}
}
