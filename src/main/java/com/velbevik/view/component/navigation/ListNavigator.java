/*
 * Steps through an ArrayList the same way CursorNavigator steps through rows, with current holding
 * the selected element. A navigator built without items is a placeholder: setItems and both move
 * methods then only keep the arrows disabled. Because the flag is private and set only by that
 * constructor, a placeholder navigator never takes items. The list is stored by reference, not
 * copied, so clear also empties the caller's list.
 */
package com.velbevik.view.component.navigation;

import android.view.View;

import java.util.ArrayList;

public abstract class ListNavigator<T> extends SequenceNavigator<T> {
    protected ArrayList<T> items;
    private boolean placeholderMode = false;

    public ListNavigator(View prevArrowView, View nextArrowView) {
        // Set before bindViews and setItems, so the very first setItems call already takes the
        // placeholder branch.
        placeholderMode = true;
        bindViews(prevArrowView, nextArrowView);
        setItems(null, 0);
    }

    public ListNavigator(ArrayList<T> items, View prevArrowView, View nextArrowView, int position) {
        bindViews(prevArrowView, nextArrowView);
        setItems(items, position);
    }

    public void setItems(ArrayList<T> items, int position) {
        if (placeholderMode) {
            stylePrevArrow(prevView, false);
            styleNextArrow(nextView, false);
            return;
        }

        // Null or empty lists are ignored, leaving the previous list, position and current
        // element.
        if (items == null || items.isEmpty())
            return;

        this.items = items;

        final int length = items.size();

        this.position = position;

        // With 4 items, a requested position of 4 or -1 becomes 0.
        if (this.position < 0 || this.position >= length)
            this.position = 0;

        current = items.get(this.position);

        int nextPosition = this.position + 1;
        int prevPosition = this.position - 1;

        stylePrevArrow(prevView, nextPosition >= 0 && nextPosition < length);
        styleNextArrow(nextView, prevPosition >= 0 && prevPosition < length);
    }

    @Override
    public final void moveToPrevious() {
        // Placeholder navigators still run a selection hook but keep both arrows disabled.
        if (placeholderMode) {
            onNextSelected();
            stylePrevArrow(prevView, false);
            styleNextArrow(nextView, false);
            return;
        }

        if (items == null)
            return;

        int prevPosition = position - 1;
        final int length = items.size();

        // At the first element nothing happens. current and position change before
        // onPreviousSelected, so the hook sees the new element.
        if (prevPosition >= 0 && prevPosition < length) {
            current = items.get(prevPosition);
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
     * Reuses setItems with the stored list, so the same clamping applies; with no items this does
     * nothing.
     */
    public void setPosition(int position) {
        if (items != null && items.size() > 0)
            setItems(items, position);
    }

    /**
     * Empties the stored list object itself and then drops the reference; setPosition stays a
     * no-op until setItems is called again.
     */
    public final void clear() {
        if (items != null)
            items.clear();

        current = null;
        items = null;
    }

    public final int getPosition() {
        return position;
    }

    @Override
    public final void moveToNext() {
        if (placeholderMode) {
            onPreviousSelected();
            stylePrevArrow(prevView, false);
            styleNextArrow(nextView, false);
            return;
        }

        if (items == null)
            return;

        int nextPosition = position + 1;
        final int length = items.size();

        // At the last element nothing changes; otherwise the hook runs after the new element has
        // become current.
        if (nextPosition >= 0 && nextPosition < length) {
            current = items.get(nextPosition);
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
}
