package com.velbevik.view.fragment.expense;

import android.view.View;

/**
 * Opens the sort order choice of the given ExpenseListFragment on click.
 */
final class ApplyClickListener implements View.OnClickListener {

    private final ExpenseListFragment dialog;

    public ApplyClickListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.apply();
    }
}
