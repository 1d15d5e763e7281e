/*
 * Steps back and forth through one string column of a database Cursor, exposing the value at the
 * current row as the navigator's current item. setCursor and setPosition jump to a row and clamp
 * bad positions to 0. moveToNext and moveToPrevious step one row and call the subclass hooks after
 * the new value is loaded, and close releases the cursor. The cursor, the position and the current
 * value are shared state kept in step by these methods.
 */
package com.velbevik.view.component.navigation;

import android.database.Cursor;
import android.view.View;

import com.velbevik.model.Picture;

import java.util.Locale;

public abstract class CursorNavigator extends SequenceNavigator<String> {
    /**
     * Holds the upper-cased name; assigning it directly skips that conversion.
     */
    public String columnName;
    protected Cursor cursor;


    /**
     * The column name is upper-cased independently of the locale, so the cursor column must be named
     * in upper case. Views are bound before setCursor because setCursor styles them.
     */
    public CursorNavigator(Cursor cursor, View prevArrowView, View nextArrowView, int position, String requestedColumnName) {
        columnName = requestedColumnName.toUpperCase(Locale.ROOT);
        bindViews(prevArrowView, nextArrowView);
        setCursor(cursor, position);
    }

    public void setCursor(Cursor incomingCursor, int position) {
        // A null or empty cursor is ignored, and the previous cursor, position and value remain.
        if (incomingCursor == null || incomingCursor.getCount() == 0)
            return;

        cursor = incomingCursor;

        final int length = cursor.getCount();

        this.position = position;

        // Out-of-range positions restart at the first row: with 5 rows, a requested position of 7
        // or -1 becomes 0.
        if (this.position < 0 || this.position >= length)
            this.position = 0;

        loadValueAt(this.position);

        int nextPosition = this.position + 1;
        int prevPosition = this.position - 1;

        stylePrevArrow(prevView, nextPosition >= 0 && nextPosition < length);
        styleNextArrow(nextView, prevPosition >= 0 && prevPosition < length);
    }

    private void loadValueAt(int position) {
        if (cursor == null)
            return;

        // The result of moveToPosition is not checked, and getColumnIndex returns -1 for a missing
        // column, so the column must exist in the cursor.
        cursor.moveToPosition(position);
        current = cursor.getString(cursor.getColumnIndex(columnName));
    }

    @Override
    public final void moveToPrevious() {
        if (cursor == null)
            return;

        int prevPosition = position - 1;
        final int length = cursor.getCount();

        // Nothing happens at the first row. The value is loaded and the position updated before
        // onPreviousSelected, so the hook sees the new row.
        if (prevPosition >= 0 && prevPosition < length) {
            loadValueAt(prevPosition);
            position = prevPosition;

            onPreviousSelected();

            prevPosition = position - 1;

            if (prevPosition >= 0 && prevPosition < length)
                styleNextArrow(nextView, true);
            else
                styleNextArrow(nextView, false);

            stylePrevArrow(prevView, true);
        }
    }

    /**
     * Delegates to setCursor with the stored cursor, so the same clamping applies; a missing or
     * empty cursor makes this a no-op.
     */
    public void setPosition(int position) {
        if (cursor != null && cursor.getCount() > 0)
            setCursor(cursor, position);
    }

    public final int getCount(){
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Only current is cleared; the cursor field keeps its reference after closing.
     */
    public final void close() {
        if (cursor != null)
            cursor.close();

        current = null;
    }

    public final int getPosition() {
        return position;
    }

    @Override
    public final void moveToNext() {
        if (cursor == null)
            return;

        int nextPosition = position + 1;
        final int length = cursor.getCount();

        // Nothing happens at the last row. As in moveToPrevious, the value and position change
        // before onNextSelected runs.
        if (nextPosition >= 0 && nextPosition < length) {
            loadValueAt(nextPosition);
            position = nextPosition;

            onNextSelected();

            nextPosition = position + 1;

            if (nextPosition >= 0 && nextPosition < length)
                stylePrevArrow(prevView, true);
            else
                stylePrevArrow(prevView, false);
            styleNextArrow(nextView, true);
        }
    }

    /**
     * Empty hooks for subclasses to override; nothing in this class calls them.
     */
    public void onCursorReady(){

    }

    public void onExtraLoaded(Picture photo) {

    }
}
