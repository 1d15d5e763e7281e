/*
 * Adapts a list of ItemInfo entries to RecyclerView rows. getItemViewType picks the layout from
 * each item's fromServer flag, and createViewHolder builds that row through createItemHolder.
 * onBindViewHolder then hands ItemViewHolder rows to bindItem, which copies the item into the row.
 * Subclasses can override createItemHolder or bindItem to change the row while keeping this
 * dispatch.
 */
package com.velbevik.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.List;

/**
 * List of ItemInfo rows: the label is an icon glyph, the detail its text. Items built from a
 * subject (fromServer) use view type 1, the others view type 0.
 */
public class BaseRecyclerAdapter<B extends BaseViewHolder> extends BaseListAdapter<ItemInfo, B> {

    /**
     * Inflates every row, so the rows take this context's theme rather than the parent view's.
     */
    private final Context context;

    public BaseRecyclerAdapter(List<ItemInfo> items, ItemSelectedCallback<ItemInfo> itemSelectedCallback, Context context) {
        super(items, itemSelectedCallback);
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        ItemInfo item = getItem(position);
        // A null item gets view type 0, the plain row, instead of failing on the flag read.
        return item != null && item.fromServer ? 1 : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public B createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback<ItemInfo> itemSelectedCallback) {
        // The cast is unchecked and erased, so a holder that is not really a B only fails where a
        // caller uses it as B.
        return (B) createItemHolder(parent, viewType, itemSelectedCallback);
    }

    /**
     * Builds a row of list_view_v3_item, or list_view_v3_item_subject for view type 1.
     */
    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType, ItemSelectedCallback<ItemInfo> itemSelectedCallback) {
        View view = LayoutInflater.from(context).inflate(viewType == 1 ? R.layout.list_view_v3_item_subject
                : R.layout.list_view_v3_item, parent, false);
        return new ItemViewHolder(view, itemSelectedCallback);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Other holder types, such as ones a subclass's createViewHolder makes, are left to the
        // base list adapter to bind.
        if (holder instanceof ItemViewHolder) {
            bindItem((ItemViewHolder) holder, position);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    public void bindItem(ItemViewHolder holder, int position) {
        // getItem may give null, and setItem then keeps whatever the recycled row showed before.
        holder.setItem(getItem(position));
    }

    /**
     * Row with the label in iconITV (icon font) and the detail in itemBtn1; the detail is greyed
     * out for disabled items.
     */
    public static class ItemViewHolder extends BaseViewHolder<ItemInfo> {

        protected final TextView titleView;
        protected final TextView detailView;
        protected final int activeColor;
        protected final int inactiveColor;

        public ItemViewHolder(View itemView, ItemSelectedCallback<ItemInfo> itemSelectedCallback) {
            super(itemView, itemSelectedCallback);
            Context context = itemView.getContext();
            // The label needs the icon font to show its glyph, while the detail keeps the layout's
            // font.
            titleView = itemView.findViewById(R.id.iconITV);
            titleView.setTypeface(Typefaces.getMtripFont(context));
            detailView = itemView.findViewById(R.id.itemBtn1);
            // Both colours are resolved once per holder, so each bind only picks between two ints.
            activeColor = ContextCompat.getColor(context, R.color.darkGreyColor);
            inactiveColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
        }

        /**
         * A null item leaves the texts and colours unchanged.
         */
        @Override
        public void setItem(ItemInfo item) {
            super.setItem(item);
            if (item == null) {
                return;
            }
            titleView.setText(item.label);
            detailView.setText(item.detail);
            // Only the detail colour follows enabled; the label keeps its layout colour either
            // way.
            detailView.setTextColor(item.enabled ? activeColor : inactiveColor);
        }
    }

    /**
     * Navigation row (list_view_v3_item_navigation) with the selection background.
     */
    public static class MenuViewHolder extends ItemViewHolder {

        public MenuViewHolder(View itemView, ItemSelectedCallback<ItemInfo> itemSelectedCallback) {
            super(itemView, itemSelectedCallback);
            // Replaces the layout's background. createItemHolder never builds this holder, so a
            // subclass must create it itself.
            itemView.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);
        }
    }
}
