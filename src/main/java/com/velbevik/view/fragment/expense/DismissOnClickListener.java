/*
 * Closes the given ExpenseEditDialog on any click; ExpenseEditDialog uses it for its back button.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class DismissOnClickListener implements View.OnClickListener {
	private final ExpenseEditDialog dialog;
	
	public DismissOnClickListener(ExpenseEditDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		this.dialog.dismiss();
	}
}
