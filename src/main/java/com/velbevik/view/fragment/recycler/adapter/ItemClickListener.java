/*
 * Row click handler that passes the holder's current item, which may be null if nothing has been
 * bound yet, to the selection callback; clicks do nothing when no callback was given.
 */
package com.velbevik.view.fragment.recycler.adapter;

import android.view.View;

final class ItemClickListener<T> implements View.OnClickListener {
    private final BaseViewHolder viewHolder;
    private final ItemSelectedCallback callback;

    public ItemClickListener(BaseViewHolder viewHolder, ItemSelectedCallback callback) {
        this.viewHolder = viewHolder;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        if (callback != null) {
            Object item = viewHolder.item;
            viewHolder.getItemViewType();
            //noinspection unchecked
            callback.onItemSelected(item);
        }
    }
}
