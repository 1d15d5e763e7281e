/*
 * Turns ItemTouchHelper events into calls on a RowListener, allowing vertical drags only. Drags
 * start from code, not from a long press, and swiping is off. Each move over another row goes to
 * onRowMoved with the list's context and is always accepted. Entering any non-idle state calls
 * onDragStarted, and onDragFinished runs after the helper restores the row view.
 */
package com.velbevik.view.fragment.trip.visitswitch;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class VisitRowTouchCallback extends ItemTouchHelper.Callback {

    private final RowListener listener;

    public VisitRowTouchCallback(RowListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Up and down drag flags with zero swipe flags, so rows cannot be swiped away.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        listener.onRowMoved(source, target, recyclerView.getContext());
        // Returning true makes ItemTouchHelper treat the move as done, so the listener must update
        // the data itself.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // swiping is disabled, nothing to do
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // When the state returns to idle, ItemTouchHelper passes a null holder, which this check
        // keeps away from the listener.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            listener.onDragStarted(viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        listener.onDragFinished(viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Dragging starts only through ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    public interface RowListener {
        void onRowMoved(@NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target, @NonNull Context context);

        void onDragStarted(@NonNull RecyclerView.ViewHolder source);

        void onDragFinished(@NonNull RecyclerView.ViewHolder source);
    }
}
