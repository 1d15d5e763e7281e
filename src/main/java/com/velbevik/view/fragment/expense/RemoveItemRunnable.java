/*
 * Deferred removal of one expense. When run, it drops the expense from the adapter at its position
 * at that moment, then asks the adapter's fragment to delete it.
 */
package com.velbevik.view.fragment.expense;

import com.velbevik.expense.Expense;

final class RemoveItemRunnable implements Runnable {

    private final ExpenseListFragment.ExpenseAdapter adapter;
    private final Expense item;

    public RemoveItemRunnable(ExpenseListFragment.ExpenseAdapter adapter, Expense item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void run() {
        // The index is looked up at run time, not when the runnable is created, so earlier list
        // changes do not shift it.
        adapter.removeItem(adapter.items.indexOf(item));
        adapter.getFragment().deleteExpense(item);
    }
}
