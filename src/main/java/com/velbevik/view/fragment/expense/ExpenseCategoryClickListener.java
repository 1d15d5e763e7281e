package com.velbevik.view.fragment.expense;

import android.view.View;

import com.tahiti.R;

/**
 * Manages the click on the expense category button
 */
final class ExpenseCategoryClickListener implements View.OnClickListener {

	/**
	 * The view fragment
	 */
	private final ExpenseEditFragment fragment;

	/**
	 * Constructor with field setting
	 * 
	 * @param fragment the view fragment
	 */
	public ExpenseCategoryClickListener(ExpenseEditFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// The view id tells onOptionSelected which field the choice fills. -1 is passed when no
		// category is set yet.
		SelectionDialogFragment.showDialog(R.id.changeExpenseCategory, fragment.expense == null || fragment.expense.category == null ? -1 : fragment.expense.category.id, fragment.getChildFragmentManager());
	}
}
