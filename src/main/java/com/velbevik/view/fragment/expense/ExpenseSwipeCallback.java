/*
 * Adds swipe-left deletion with undo to the expense list and draws a colored background with a
 * clear icon under the moving row. When undo is enabled, a swipe marks the row as pending, redraws
 * it in its undo state and posts a delayed removal runnable. It also records that runnable in the
 * adapter's pendingRemovals map. Pending rows are barred from further swipes, and drag reordering
 * is turned off.
 */
package com.velbevik.view.fragment.expense;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.expense.Expense;
import com.tahiti.R;

final class ExpenseSwipeCallback extends ItemTouchHelper.SimpleCallback
{
    boolean initialized;
    Drawable background;
    Drawable icon;
    int iconMargin;

    final ExpenseListFragment fragment;

    ExpenseSwipeCallback(ExpenseListFragment fragment)
    {
        // No drag directions, and only a leftward swipe.
        super(0, ItemTouchHelper.LEFT);
        this.fragment = fragment;
    }

    // row swiped away
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        int position = viewHolder.getAdapterPosition();
        ExpenseListFragment.ExpenseAdapter adapter = (ExpenseListFragment.ExpenseAdapter) this.fragment.recyclerView.getAdapter();
        if (adapter.swipeUndoEnabled)
        {
            Expense item = adapter.items.get(position);
            if (!adapter.pendingItems.contains(item))
            {
                // Marking the item as pending makes onBindViewHolder show the undo button in place
                // of the row's content.
                adapter.pendingItems.add(item);
                // this will redraw row in "undo" state
                adapter.notifyItemChanged(position);
                // let's create, store and post a runnable to remove the item
                RemoveItemRunnable pendingRemovalRunnable = new RemoveItemRunnable(adapter, item);
                // The removal runs 2000 ms later on the adapter's main-thread handler.
                adapter.handler.postDelayed(pendingRemovalRunnable, 2000);
                // Storing the runnable lets the undo button cancel this exact removal.
                adapter.pendingRemovals.put(item, pendingRemovalRunnable);
            }
        }
        else
        {
            // Without undo, the row is removed at once.
            adapter.removeItem(position);
        }
    }

    // draws the row while it is being swiped
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        View itemView = viewHolder.itemView;
        int position = viewHolder.getAdapterPosition();

        // -1 means the row no longer has an adapter position, for example while it is being
        // removed, so nothing is drawn.
        if (position == -1) return;

        // Resources are loaded on the first draw, when the fragment has a context, and then
        // reused.
        if (!this.initialized)
        {
            this.background = new ColorDrawable(ContextCompat.getColor(this.fragment.getContext()
                    , R.color.buttonDestructiveColor));
            this.icon = ContextCompat.getDrawable(this.fragment.getContext(), R.drawable.ic_clear_24dp);

            if (this.icon != null)
            {
                this.icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
            this.iconMargin = (int) this.fragment.getResources().getDimension(R.dimen.ic_clear_margin);
            this.initialized = true;
        }

        // draw red background
        this.background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        this.background.draw(c);

        // draw x mark
        int top = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = this.icon.getIntrinsicWidth();
        int intrinsicHeight = this.icon.getIntrinsicWidth();
        int iconLeft = itemView.getRight() - this.iconMargin - intrinsicWidth;
        int iconRight = itemView.getRight() - this.iconMargin;
        // With a row height of 100 and an icon of 24, the icon starts 38 pixels below the row top.
        int iconTop = itemView.getTop() + (top - intrinsicHeight) / 2;
        int iconBottom = iconTop + intrinsicHeight;

        this.icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        this.icon.draw(c);

        // The superclass still moves the row by dX after the background is drawn behind it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    // rows waiting for undo cannot be swiped again
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        int position = viewHolder.getAdapterPosition();
        ExpenseListFragment.ExpenseAdapter adapter = (ExpenseListFragment.ExpenseAdapter) recyclerView.getAdapter();
        if (adapter.swipeUndoEnabled)
        {
            Expense item = adapter.items.get(position);
            if (adapter.pendingItems.contains(item))
            {
                // Returning 0 disables swiping for a row already waiting for removal.
                return 0;
            }
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // Moves are never accepted, since only swipes are used.
        return false;
    }
}
