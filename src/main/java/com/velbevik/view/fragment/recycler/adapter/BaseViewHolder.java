/*
 * View holder that keeps the item last bound to it and installs a click listener on its row, which
 * reports that item to the selection callback.
 */
package com.velbevik.view.fragment.recycler.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    protected T item;

    public BaseViewHolder(final View itemView, ItemSelectedCallback<T> itemSelectedCallback) {
        super(itemView);
        itemView.setOnClickListener(new ItemClickListener<>(this, itemSelectedCallback));
    }

    public void setItem(final T item) {
        // A null item is ignored, so the holder keeps showing and reporting its previous item.
        if (item == null) {
            return;
        }
        this.item = item;
    }
}
