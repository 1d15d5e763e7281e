package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * Opens a new expense from the given ExpenseListFragment when the view is clicked.
 */
final class ResetClickListener implements View.OnClickListener {

    private final ExpenseListFragment dialog;

    public ResetClickListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.reset();
    }
}
