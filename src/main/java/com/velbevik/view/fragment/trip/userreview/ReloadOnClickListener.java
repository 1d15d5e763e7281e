/*
 * Forwards each click on the view it is attached to as a reloadReviews call on the fragment it
 * holds.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.view.View;

final class ReloadOnClickListener implements View.OnClickListener {
	private final UserReviewListFragment fragment; 
	
	public ReloadOnClickListener(UserReviewListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.reloadReviews();
	}
}
