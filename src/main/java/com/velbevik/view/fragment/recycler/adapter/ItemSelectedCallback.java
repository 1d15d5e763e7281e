/*
 * Receives the item of a clicked row from ItemClickListener.
 */
package com.velbevik.view.fragment.recycler.adapter;

public interface ItemSelectedCallback<T> {
    void onItemSelected(T item);
}
