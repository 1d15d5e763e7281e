/*
 * Builds, measures and caches header views for a RecyclerView, with the SectionedAdapter creating
 * and binding them. getView returns a cached view on a hit. On a miss it creates a header holder
 * and binds it, then measures it against the RecyclerView and lays it out at the origin, so the
 * view can be drawn without being attached. Cached views stay in the map for as long as the
 * provider lives.
 */
package com.velbevik.view.adapter.decorator.cache;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.SectionedAdapter;

public final class DirectViewProvider implements ViewProvider {
    private final LongSparseArray<View> viewCache = new LongSparseArray<View>();
    private final SectionedAdapter delegate;

    public DirectViewProvider(SectionedAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public final View getView(RecyclerView view, int position, int itemCount) {
        // The cache key is the position argument itself, while the holder is bound with itemCount,
        // so each distinct position gets its own header view.
        final long containingHeaderId = position;
        View headerView = this.viewCache.get(containingHeaderId, null);
        if (headerView == null) {
            // cache miss
            final RecyclerView.ViewHolder headerViewHolder = this.delegate.createHeaderViewHolder(view);
            this.delegate.bindHeaderViewHolder(headerViewHolder, itemCount);
            headerView = headerViewHolder.itemView;
            if (headerView.getLayoutParams() == null) {
                headerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
            // Width is exact at the RecyclerView width and height is unspecified;
            // getChildMeasureSpec then subtracts padding and applies the layout params. With a
            // 1080 px list and 16 px side padding, a MATCH_PARENT header is measured at exactly
            // 1048 px, and a WRAP_CONTENT header takes its natural height.
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.UNSPECIFIED);
            final int measurewidth = ViewGroup.getChildMeasureSpec(widthMeasureSpec, view.getPaddingLeft() + view.getPaddingRight(), headerView.getLayoutParams().width);
            final int measureHeight = ViewGroup.getChildMeasureSpec(heightMeasureSpec, view.getPaddingTop() + view.getPaddingBottom(), headerView.getLayoutParams().height);
            headerView.measure(measurewidth, measureHeight);
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            this.viewCache.put(containingHeaderId, headerView);
        }
        return headerView;
    }
}
