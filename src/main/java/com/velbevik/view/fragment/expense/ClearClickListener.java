package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * Opens a new expense from the empty view of the given ExpenseListFragment on click.
 */
final class ClearClickListener implements View.OnClickListener {

    private final ExpenseListFragment dialog;

    public ClearClickListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.reset();
    }
}
