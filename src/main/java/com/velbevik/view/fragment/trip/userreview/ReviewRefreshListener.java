/*
 * Passes each swipe-to-refresh gesture from a SwipeRefreshLayout on to refreshReviews of the
 * fragment it was built with.
 */
package com.velbevik.view.fragment.trip.userreview;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

final class ReviewRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	private final UserReviewListFragment fragment; 
	
	public ReviewRefreshListener(UserReviewListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onRefresh() {
		fragment.refreshReviews();
	}
}
