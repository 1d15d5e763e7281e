package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * Manages the click on the currency button
 */
final class CurrencyClickListener implements View.OnClickListener {

	/**
	 * The view fragment
	 */
	private final ExpenseEditFragment fragment;

	/**
	 * Constructor with field setting
	 * 
	 * @param fragment the view fragment
	 */
	public CurrencyClickListener(ExpenseEditFragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public final void onClick(View v) {
		// Passes -1 when no expense or currency is loaded yet, so the picker gets no current
		// currency id.
		CurrencyPickerDialog.showForCurrency(fragment.getChildFragmentManager(), fragment.expense == null || fragment.expense.currency == null ? -1 : fragment.expense.currency.currencyId);
	}
}
