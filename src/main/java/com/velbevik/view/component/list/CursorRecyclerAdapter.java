/*
 * Feeds rows of an Android Cursor into a RecyclerView. Each bind moves the one shared cursor to a
 * row and hands it to the subclass's bindCursorToHolder, and stable item ids come from the
 * cursor's _id column. A DataSetObserver registered on the current cursor flips dataValid and
 * forces a full refresh whenever the cursor changes or is invalidated. swapCursor moves that
 * observer from the old cursor to the new one and returns the old cursor without closing it.
 * Detaching from the RecyclerView swaps in null, which unregisters the observer and empties the
 * list.
 */
package com.velbevik.view.component.list;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The single cursor shared by binding, getItemId and getItem; each of them repositions it, so
     * its current row is only meaningful right after one of those calls.
     */
    public Cursor cursor;
    boolean dataValid;
    private int rowIdColumn;
    private final DataSetObserver changeObserver;
    private int pendingPosition = -1;

    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
        dataValid = this.cursor != null;
        // Here getColumnIndex gives -1 when there is no _id column, while swapCursor uses
        // getColumnIndexOrThrow and throws IllegalArgumentException in that case.
        rowIdColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        changeObserver = new CursorChangeObserver();

        if (null != this.cursor) {
            this.cursor.registerDataSetObserver(changeObserver);
        }
    }

    /**
     * Bind Cursor data to the ViewHolder.
     */
    public abstract void bindCursorToHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {

        if (pendingPosition != -1) {

            if (pendingPosition == position && (pendingPosition + 1) < getItemCount()) {

                int nextPosition = position + 1;

                if (moveCursorToPosition(nextPosition)) {
                    bindCursorToHolder(holder, cursor, nextPosition);
                }

                return;
            }

            if (position < pendingPosition) {

                if (moveCursorToPosition(position)) {
                    bindCursorToHolder(holder, cursor, position);
                }

            } else if (position > pendingPosition) {

                int prevPosition = position - 1;

                if (moveCursorToPosition(prevPosition)) {
                    bindCursorToHolder(holder, cursor, prevPosition);
                }
            }

        } else {

            // A row is bound only when the cursor can move to it; otherwise the holder keeps
            // whatever it showed before.
            if (moveCursorToPosition(position))
                bindCursorToHolder(holder, cursor, position);
        }
    }


    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored and ids are always declared stable, so getItemId must give each
        // row a distinct value.
        super.setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        // Returns 0 when data is invalid, there is no cursor, or the position is outside the
        // cursor's rows.
        return 0;
    }

    @Override
    public int getItemCount() {
        // With a 10-row cursor, the count is 10, or 9 while pendingPosition is 0 or more; with no
        // cursor or invalid data it is 0.
        return (dataValid && cursor != null) ? cursor.getCount() - ((pendingPosition >= 0) ? 1 : 0) : 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        swapCursor(null);
    }

    public Cursor swapCursor(Cursor newCursor) {
        pendingPosition = -1;
        // Passing the current cursor returns null and skips the refresh, though pendingPosition is
        // still reset.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && changeObserver != null) {
            oldCursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (changeObserver != null) {
                cursor.registerDataSetObserver(changeObserver);
            }
            rowIdColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    private boolean moveCursorToPosition(final int position) {
        return dataValid && cursor != null && cursor.moveToPosition(position);
    }

    public final Object getItem(int position) {
        if (dataValid && cursor != null) {
            // The result of moveToPosition is ignored, so an out-of-range position returns the
            // cursor parked before the first or after the last row.
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    public void releaseCursor() {
        swapCursor(null);
    }

    final class CursorChangeObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            super.onChanged();
            // Any change notice marks the data valid again, even after an earlier invalidation.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    public interface OnCursorChangedListener {
        public void onCursorChanged(Cursor cursor);
    }
}
