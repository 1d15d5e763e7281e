/*
 * Tap handler for ItemRowHolder that passes the holder's itemType, set from item.index on the last
 * bind, to OnDeleteListener.onDelete. The listener is used without a null check; ItemRowHolder
 * creates this handler only for a non-null listener.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnDeleteListener;

final class ItemClickListener implements View.OnClickListener {
	private final ItemRowHolder holder;
	private final OnDeleteListener listener;

	public ItemClickListener(final ItemRowHolder holder, final OnDeleteListener listener) {
		this.holder = holder;
		this.listener = listener;
	}

	@Override
	public void onClick(final View v) {
		ItemRowHolder holder = this.holder;
		OnDeleteListener listener = this.listener;
		int itemType = holder.itemType;
		listener.onDelete(itemType);
	}
}
