/*
 * Generic RecyclerView adapter over a list it does not copy. Subclasses create holders through
 * createViewHolder, and each holder gets the shared selection callback. onBindViewHolder hands the
 * item at the bound position to the holder's setItem. A null list counts as empty.
 */
package com.velbevik.view.fragment.recycler.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseListAdapter<T, B extends BaseViewHolder> extends RecyclerView.Adapter {

    private final List<T> items;
    private final ItemSelectedCallback<T> itemSelectedCallback;

    public BaseListAdapter(List<T> items, ItemSelectedCallback<T> itemSelectedCallback) {
        this.items = items;
        this.itemSelectedCallback = itemSelectedCallback;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null when there is no list or when the position is at or past the end; a negative
     * position is not checked here.
     */
    public final T getItem(int position) {
        if (items == null || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Unchecked cast: it assumes that every holder came from createViewHolder and so is of
        // type B.
        bindViewHolder((B) holder, position);
    }

    public void bindViewHolder(B holder, int position) {
        //noinspection unchecked
        holder.setItem(getItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createViewHolder(parent, viewType, itemSelectedCallback);
    }

    public abstract B createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback<T> itemSelectedCallback);
}
