/*
 * Tap handler for BaseRowHolder that passes the holder's rowType, set from item.groupId on the
 * last bind, to onRemove. The listener is used without a null check; BaseRowHolder creates this
 * handler only when it has a listener.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnRemoveListener;

final class RowPositionListener implements View.OnClickListener {
	private final BaseRowHolder holder;
	private final OnRemoveListener listener;

	public RowPositionListener(final BaseRowHolder holder, final OnRemoveListener listener) {
		this.holder = holder;
		this.listener = listener;
	}

	@Override
	public void onClick(final View v) {
		BaseRowHolder holder = this.holder;
		OnRemoveListener listener = this.listener;
		int rowType = holder.rowType;
		String title = holder.titleView.getText().toString();
		listener.onRemove(rowType);
	}
}
