/*
 * Back-button click handler that passes each tap to the pager fragment's dismissSelf, which closes
 * the parent dialog or ends the activity flow.
 */
package com.velbevik.view.fragment.poi2;

import android.view.View;

final class CouponPagerBackClickListener implements View.OnClickListener {

	private final CouponPagerFragment fragment;

	public CouponPagerBackClickListener(CouponPagerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.dismissSelf();
	}
}
