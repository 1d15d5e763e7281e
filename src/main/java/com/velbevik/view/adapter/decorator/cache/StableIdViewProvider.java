/*
 * Supplies header views for a sectioned RecyclerView, sharing one view per header id through the
 * SectionedAdapter. getView first tries the cache with the position. It then walks back from
 * itemCount to the section's header position and asks the adapter for that header's id, which
 * becomes the cache key. Only on a miss is a holder created, bound to the header position,
 * measured against the RecyclerView and laid out at the origin.
 */
package com.velbevik.view.adapter.decorator.cache;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.SectionedAdapter;

public final class StableIdViewProvider implements ViewProvider {
    private final LongSparseArray<View> viewCache = new LongSparseArray<View>();
    private final SectionedAdapter delegate;

    public StableIdViewProvider(SectionedAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public final View getView(RecyclerView view, int position, int itemCount) {
        // Views are stored only under header ids, so this first lookup hits only when position
        // equals a cached header id.
        View header = this.viewCache.get(position, null);
        if (header == null) {
            int firstHeaderPosition = itemCount;
            // walk back until the header position of the section is reached
            for (int headerOffset = 0; !this.delegate.isHeaderPosition(firstHeaderPosition) &&  firstHeaderPosition - 1 >= 0; firstHeaderPosition = itemCount + --headerOffset);
            final long containingHeaderId = this.delegate.getHeaderId(firstHeaderPosition);
            header = this.viewCache.get(containingHeaderId, null);
            if (header == null) {
                // cache miss
                final RecyclerView.ViewHolder headerViewHolder = this.delegate.createHeaderViewHolder(view);
                this.delegate.bindHeaderViewHolder(headerViewHolder, firstHeaderPosition);
                header = headerViewHolder.itemView;
                if (header.getLayoutParams() == null) {
                    header.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                }
                // The header is measured like any detached child: a MATCH_PARENT header gets the
                // exact RecyclerView width minus horizontal padding, and a WRAP_CONTENT header
                // takes its natural height from the unspecified spec.
                final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
                final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.UNSPECIFIED);
                final int measurewidth = ViewGroup.getChildMeasureSpec(widthMeasureSpec, view.getPaddingLeft() + view.getPaddingRight(), header.getLayoutParams().width);
                final int measureHeight = ViewGroup.getChildMeasureSpec(heightMeasureSpec, view.getPaddingTop() + view.getPaddingBottom(), header.getLayoutParams().height);
                header.measure(measurewidth, measureHeight);
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
                this.viewCache.put(containingHeaderId, header);
            }
        }
        return header;
    }
}
