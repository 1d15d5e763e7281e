package com.velbevik.view.fragment.expense;

import android.view.View;

import com.velbevik.ActivityNavigator;

/**
 * Manages the click on the date button
 */
final class DateClickListener implements View.OnClickListener {
	/**
	 * The view fragment
	 */
	private final ExpenseEditFragment fragment;

	/**
	 * Constructor with field setting
	 * 
	 * @param fragment the view fragment
	 */
	public DateClickListener(ExpenseEditFragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public final void onClick(View view) {
		Object tag = fragment.dateText.getTag();
		// The tag is the millisecond value written by setDate. -1 is passed when no date has been
		// chosen yet.
		ActivityNavigator.showScheduleFragmentWithRange(false, tag == null ? -1 : (Long) tag, true, -1, -1, false, fragment.getChildFragmentManager());
	}
}
