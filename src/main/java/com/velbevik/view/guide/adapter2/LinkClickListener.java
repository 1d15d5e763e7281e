/*
 * Tap handler for LinkRowHolder. At click time it reads the holder's itemId, current title text
 * and target, passes them to OnActionListener.onAction, and does nothing when the listener is
 * null.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnActionListener;

final class LinkClickListener implements View.OnClickListener {
	private final LinkRowHolder holder;
	private final OnActionListener listener;

	public LinkClickListener(final LinkRowHolder holder, final OnActionListener listener) {
		this.holder = holder;
		this.listener = listener;
	}

	@Override
	public void onClick(final View v) {
		LinkRowHolder holder = this.holder;
		OnActionListener listener = this.listener;
		int itemId = holder.itemId;
		String title = holder.titleView.getText().toString();
		String target = holder.target;
		if (listener != null) {
			listener.onAction(itemId, title, target);
		}
	}
}
