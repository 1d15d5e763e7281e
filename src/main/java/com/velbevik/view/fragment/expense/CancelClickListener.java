/*
 * Click listener that dismisses the given ExpenseListFragment; it holds that fragment for as long
 * as the listener lives.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private final ExpenseListFragment dialog;

    public CancelClickListener(ExpenseListFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
