/*
 * Tells RecyclerView's DiffUtil how two lists of Identifiable items relate: items with equal int
 * keys are the same entry, and equals decides whether that entry's content changed. The
 * constructor keeps the lists it is given, so they must not change while DiffUtil runs.
 */
package com.velbevik.poi;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public class ItemDiffCallback<T extends ItemDiffCallback.Identifiable> extends DiffUtil.Callback {
    List<T> oldItems;
    List<T> newItems;
    public ItemDiffCallback(ArrayList<T> oldItems, ArrayList<T> newItems){
        this.newItems = newItems;
        this.oldItems = oldItems;
    }
    @Override
    public final int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public final int getNewListSize() {
        return newItems.size();
    }

    @Override
    public final boolean areItemsTheSame(int i, int i2) {
        return oldItems.get(i).getItemKey() == newItems.get(i2).getItemKey();
    }

    @Override
    public boolean areContentsTheSame(int i, int i2) {
        return oldItems.get(i).equals(newItems.get(i2));
    }

    /**
     * Delegates to DiffUtil's default, so changes carry no partial payload.
     */
    @Override
    public final Object getChangePayload(int i, int i2) {
        return super.getChangePayload(i, i2);
    }

    public interface Identifiable {

        int getItemKey();
    }
}
