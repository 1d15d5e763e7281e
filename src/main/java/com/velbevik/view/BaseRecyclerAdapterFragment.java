/*
 * Generic base for recycler list fragments whose items carry an int id. The parent's loaded data
 * is cast to an ArrayList and wrapped in ItemAdapter. ItemAdapter leaves view holder creation to
 * the subclass and binding to each holder's bind method. A row's view type comes from the item,
 * from its id, or is the constant 1, chosen by two boolean hooks that subclasses override.
 */
package com.velbevik.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.TextUtils2;

import java.util.ArrayList;

public abstract class BaseRecyclerAdapterFragment<DATA extends BaseRecyclerAdapterFragment.ItemData, VIEW_HOLDER extends BaseRecyclerAdapterFragment.ItemViewHolder<DATA>> extends BaseRecyclerFragment {

    @Override
    public final RecyclerView.Adapter createAdapter(Object obj) {
        // The loaded object must be an ArrayList of DATA or this cast fails at runtime; null gives
        // an adapter that reports zero items.
        return new ItemAdapter((ArrayList) obj);
    }

    protected int getViewTypeForItem(DATA data) {
        return 0;
    }

    protected abstract VIEW_HOLDER createViewHolder(ViewGroup viewGroup, int i);

    @Override
    protected int getSpanCount() {
        // Five columns; the parent uses this only on its non-divider layout path through
        // applyStyle.
        return 5;
    }

    protected int getViewTypeForId(long j) {
        return 0;
    }

    protected boolean hasIdViewTypes() {
        return false;
    }

    protected boolean hasItemViewTypes() {
        return false;
    }

    public final class ItemAdapter extends RecyclerView.Adapter<VIEW_HOLDER> {
        protected final ArrayList<DATA> items;

        protected ItemAdapter(ArrayList<DATA> arrayList) {
            this.items = arrayList;
        }

        @Override
        public final void onBindViewHolder(VIEW_HOLDER viewHolder, int i) {
            ((ItemViewHolder) viewHolder).bind((DATA) this.items.get(i));
        }

        @Override
        public final int getItemViewType(int i) {
            // Item-based types take precedence when both hooks return true; with neither, every
            // row reports type 1, not the 0 that the default hooks return.
            if (hasItemViewTypes()) {
                return BaseRecyclerAdapterFragment.this.getViewTypeForItem(getItemAt(i));
            } else if (hasIdViewTypes()) {
                return BaseRecyclerAdapterFragment.this.getViewTypeForId(getItemId(i));
            } else {
                return 1;
            }
        }

        @Override
        public final int getItemCount() {
            // A null list counts as empty rather than throwing.
            return items != null ? items.size() : 0;
        }

        private DATA getItemAt(int i) {
            return (DATA) TextUtils2.getItem(i, items);
        }

        @Override
        public final long getItemId(int i) {
            ItemData itemData = getItemAt(i);
            // A position with no item reports an id of -1.
            if (itemData == null) {
                return -1;
            }
            return itemData.id;
        }

        @Override
        public final VIEW_HOLDER onCreateViewHolder(ViewGroup viewGroup, int i) {
            return BaseRecyclerAdapterFragment.this.createViewHolder(viewGroup, i);
        }
    }

    public static class ItemData {
        /**
         * Source of getItemId, and so of the id passed to getViewTypeForId.
         */
        public int id;

        public ItemData(int id) {
            this.id = id;
        }
    }

    public static abstract class ItemViewHolder<DATA> extends RecyclerView.ViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }

        public abstract void bind(DATA data);
    }
}
