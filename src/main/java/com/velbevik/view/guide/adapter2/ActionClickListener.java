/*
 * Click handler that forwards a tap to the given OnReloadListener's onReload, doing nothing when
 * that listener is null.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnReloadListener;

final class ActionClickListener implements View.OnClickListener {
	private final OnReloadListener holder;

	public ActionClickListener(final OnReloadListener holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		if (holder != null) {
			holder.onReload();
		}
	}
}
