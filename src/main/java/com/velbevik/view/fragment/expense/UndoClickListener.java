/*
 * Undo button for one row whose expense removal is still pending; clicking it keeps the expense in
 * the list.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

final class UndoClickListener implements View.OnClickListener {

    private final ExpenseListFragment.ExpenseAdapter adapter;
    private final ExpenseListFragment.ExpenseViewHolder holder;

    public UndoClickListener(ExpenseListFragment.ExpenseAdapter adapter, ExpenseListFragment.ExpenseViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // cancel the pending removal and show the row again
        Runnable pending = adapter.pendingRemovals.get(holder.expense);
        // The runnable is fetched before the map entry is removed, because it is needed to cancel
        // the scheduled callback.
        adapter.pendingRemovals.remove(holder.expense);
        if (pending != null) {
            adapter.handler.removeCallbacks(pending);
        }
        adapter.pendingItems.remove(holder.expense);
        // Rebinding the row at the expense's current index lets the adapter draw it as a normal
        // row again.
        adapter.notifyItemChanged(adapter.items.indexOf(holder.expense));
    }
}
