/*
 * Tap handler that calls the given OnDismissListener's onDismiss and ignores the tap when that
 * listener is null.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;

import com.velbevik.view.guide.adapter.OnDismissListener;

final class PremiumClickListener implements View.OnClickListener {
	private final OnDismissListener holder;

	public PremiumClickListener(final OnDismissListener holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(final View v) {
		if (holder != null) {
			holder.onDismiss();
		}
	}
}
