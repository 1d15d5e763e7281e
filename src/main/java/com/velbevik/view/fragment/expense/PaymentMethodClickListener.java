package com.velbevik.view.fragment.expense;

import android.view.View;

import com.tahiti.R;

/**
 * Manages the click on the payment method button
 */
final class PaymentMethodClickListener implements View.OnClickListener {

	/**
	 * The view fragment
	 */
	private final ExpenseEditFragment fragment;

	/**
	 * Constructor with field setting
	 * 
	 * @param fragment the view fragment
	 */
	public PaymentMethodClickListener(ExpenseEditFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// The view id routes the choice to the payment method field. -1 is passed when no payment
		// mode is set yet.
		SelectionDialogFragment.showDialog(R.id.changePaymentMethod, fragment.expense == null || fragment.expense.paymentMode == null ? -1 : fragment.expense.paymentMode.id, fragment.getChildFragmentManager());
	}
}
